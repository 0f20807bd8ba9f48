/*
 * Returns the derived test coverage of a Simulink element at the requested point in history, or
 * null when any step finds nothing. process checks permissions, requires at least one coverage
 * partition, resolves the element path and reads its derived coverage info.
 * getPartitionsContainingCoverage keeps only partitions whose line coverage has data for the
 * info's source paths. fixTimestamp then overwrites the info's timestamp with the oldest
 * last-update time of those partitions before the info is serialized.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "simulink-test-coverage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
public class SimulinkTestCoverageService extends AnalysisAwareQueryBasedCachingService {

	private static List<String> getPartitionsContainingCoverage(List<String> partitions,
			LineCoverageIndex lineCoverageIndex, List<String> sourcePaths) throws StorageException {
		List<String> partitionsContainingCoverage = new ArrayList<>();
		// A partition is kept when at least one non-null coverage info exists for the given paths,
		// and the input order is preserved.
		for (String partition : partitions) {
			List<LineCoverageInfo> partitionCoverageInfos = lineCoverageIndex
					.getCoverageInfos(partition, sourcePaths).stream().filter(Objects::nonNull)
					.collect(Collectors.toList());
			if (!partitionCoverageInfos.isEmpty()) {
				partitionsContainingCoverage.add(partition);
			}
		}
		return partitionsContainingCoverage;
	}

	private void fixTimestamp(HistoryAccessOption historyAccessOption, DerivedTestCoverageInfo testCoverageInfo,
			List<String> partitionsContainingCoverage) throws StorageException {
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// The minimum skips null entries; with none left it is Long.MAX_VALUE, and timestamps 1000
		// and 800 give 800.
		long oldestTimestamp = partitionLastUpdateIndex.getValues(partitionsContainingCoverage).stream()
				.filter(Objects::nonNull).mapToLong(x -> x.getTimestamp()).min().orElse(Long.MAX_VALUE);
		// This changes the object read from the index, which process then serializes directly.
		testCoverageInfo.setTimestamp(oldestTimestamp);
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		// Server side check for coverage partitions
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);
		// The partition list is read without the query's history option, unlike the other indexes
		// here.
		List<String> partitions = externalAnalysisPartitionIndex.getCoveragePartitions();
		if (partitions.isEmpty()) {
			// Without any coverage partition, no further index is opened and the result is null.
			return serializeObjectToHttp(null, query);
		}

		DerivedTestCoverageIndex testCoverageIndex = openProjectIndex(DerivedTestCoverageIndex.class,
				historyAccessOption);

		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		// An unresolvable path and a missing coverage info both yield a null result.
		if (!resolvedPath.isPresent()) {
			return serializeObjectToHttp(null, query);
		}
		DerivedTestCoverageInfo testCoverageInfo = testCoverageIndex.getValue(resolvedPath.get());

		// Safety check in case no coverage info exists for the resolved path
		if (testCoverageInfo == null) {
			return serializeObjectToHttp(null, query);
		}

		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
		// Duplicates are removed so each source path is queried only once per partition.
		List<String> sourcePaths = testCoverageInfo.getSourceUniformPathAsStream().distinct()
				.collect(Collectors.toList());
		List<String> partitionsContainingCoverage = getPartitionsContainingCoverage(partitions, lineCoverageIndex,
				sourcePaths);

		// Coverage info is only returned when at least one partition actually covers its source
		// paths.
		if (partitionsContainingCoverage.isEmpty()) {
			return serializeObjectToHttp(null, query);
		}

		// Use the oldest last update timestamp of the partitions containing coverage for the derived coverage.
		fixTimestamp(historyAccessOption, testCoverageInfo, partitionsContainingCoverage);

		return serializeObjectToHttp(testCoverageInfo, query);
	}
}
