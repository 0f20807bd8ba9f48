/*
 * Serves a project-scoped web request that lists coverage sources for a path between a baseline
 * and an end commit: one entry for each selected test partition of this project, then one for each
 * cross-annotation project. processCrossAnnotationQuery parses the request into instance fields
 * (options, baseline timestamp, end commit, path prefix, project index), and the helper methods
 * read those fields, so the fields must be set before the helpers run. For each source, timestamp
 * statistics from TestCoverageDeltaIndex give its first and last coverage timestamp, and the
 * repository log on the end commit's branch supplies a message for each. The combined list is
 * serialized as the response.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testgap.query.CoverageSourceOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns a list of {@link CoverageSourceInfo} which hold information about the test coverage imports for a project.
 * The returned list contains information about the partitions of the native and cross-annotation test coverage that
 * exists between the end and baseline commit.
 */
@ASolmeRioService(id = "tga-overview", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns information about coverage sources (partitions and cross-annotation projects). Respects the path given in the target.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CoverageSourceInfo>|String", description = "List of metadata about coverage sources. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.") })
public class TgaOverviewService extends CrossAnnotationServiceBase {

	// Per-request state shared by the helpers below; all of it is overwritten at the start of each
	// query.
	private long baselineTimestamp;
	private CommitDescriptor endCommit;
	private String pathPrefix;
	private CoverageSourceOptions coverageSourceOptions;
	private ProjectIndex projectIndex;

	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		// Only the baseline's timestamp is kept, while the end commit is kept whole because its
		// branch name is needed to read indexes and look up log entries.
		baselineTimestamp = TimeIntervalBasedServiceUtils
				.getBaselineCommit(query, ((SolmeRioServiceBase) this)::openCommitDescriptorIndex).getTimestamp();
		endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query,
				((SolmeRioServiceBase) this)::openCommitDescriptorIndex);

		// The query target serves as a path prefix that limits the coverage statistics to that
		// part of the code.
		pathPrefix = query.getTarget();

		projectIndex = openGlobalIndex(ProjectIndex.class, null);

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// Native partitions come first in the list, followed by the cross-annotation projects in
		// the order TgaServiceUtils returns them.
		resultList.addAll(getNativeCoverageSources());
		resultList.addAll(getCrossAnnotatedCoverageSources());

		return serializeObjectToHttp(resultList, query);
	}

	private List<CoverageSourceInfo> getNativeCoverageSources() throws StorageException {
		// The partition list comes from the options, given the test index read at the end commit's
		// branch and timestamp.
		MethodLastTestedIndex testInfoIndex = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		List<String> partitions = coverageSourceOptions.getPartitions(testInfoIndex);

		TestCoverageDeltaIndex index = openProjectIndex(TestCoverageDeltaIndex.class, null);
		Map<String, LongSummaryStatistics> statisticsMap = index.getTestSummaryStatistics(baselineTimestamp,
				endCommit.getTimestamp(), partitions, pathPrefix);

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// One result per partition, in the order of the partition list; each result looks up its
		// statistics by partition name in the map.
		for (String currentPartition : partitions) {
			LongSummaryStatistics currentSummaryStatistics = statisticsMap.get(currentPartition);
			resultList.add(createCoverageSourceInfo(currentSummaryStatistics, currentPartition, false));
		}

		return resultList;
	}

	private List<CoverageSourceInfo> getCrossAnnotatedCoverageSources() throws StorageException, ServiceException {
		Collection<String> crossAnnotationProjects = coverageSourceOptions.getCrossAnnotationProjects(projectIndex);
		PairList<String, TestCoverageDeltaIndex> crossAnnotationIndexes = TgaServiceUtils.getCrossAnnotationIndexes(
				crossAnnotationProjects, TestCoverageDeltaIndex.class, getServiceInfo());

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// Each cross-annotation project yields one entry named by the project, which is the pair's
		// first element, using statistics that are not split by partition.
		for (int i = 0; i < crossAnnotationIndexes.size(); i++) {
			TestCoverageDeltaIndex index = crossAnnotationIndexes.getSecond(i);
			resultList.add(createCoverageSourceInfo(
					index.getTestSummaryStatistics(baselineTimestamp, endCommit.getTimestamp(), pathPrefix),
					crossAnnotationIndexes.getFirst(i), true));
		}
		return resultList;
	}

	private CoverageSourceInfo createCoverageSourceInfo(LongSummaryStatistics currentSummaryStatistics,
			String currentPartition,
			boolean isCrossAnnotationProject) throws StorageException {
		// The log index is this project's own, so entries are looked up on the end commit's branch
		// even for cross-annotation sources, whose message does not depend on the entry.
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(currentSummaryStatistics);
		long firstTimestamp = minMaxValues.getFirst();
		long lastTimestamp = minMaxValues.getSecond();
		String firstMessage = "";
		String lastMessage = "";

		// Log lookups happen only when at least one timestamp was counted; with none, both
		// timestamps stay -1 and both messages stay empty.
		if (currentSummaryStatistics.getCount() > 0) {
			RepositoryLogEntry logEntryFirst = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), firstTimestamp));
			firstMessage = determineCoverageMessage(logEntryFirst, isCrossAnnotationProject);

			RepositoryLogEntry logEntryLast = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), lastTimestamp));
			lastMessage = determineCoverageMessage(logEntryLast, isCrossAnnotationProject);

		}

		return new CoverageSourceInfo(currentPartition, firstTimestamp, lastTimestamp, isCrossAnnotationProject,
				firstMessage, lastMessage);

	}

	// Cross-annotation sources always get a fixed text. A native source with no log entry at that
	// branch and timestamp is labeled as an upload to another branch; otherwise the commit message
	// is used.
	private static String determineCoverageMessage(RepositoryLogEntry logEntry, boolean isCrossAnnotationProject) {
		if (isCrossAnnotationProject) {
			return "Upload for other project";
		} else if (logEntry == null) {
			return "Upload to other branch";
		}

		return logEntry.getMessage();
	}

	// An empty LongSummaryStatistics reports Long.MAX_VALUE as min and Long.MIN_VALUE as max, so
	// -1 is returned for both instead; for example, timestamps 100, 250 and 180 give (100, 250).
	private static Pair<Long, Long> getMinAndMaxValuesFromStatistics(LongSummaryStatistics statistics) {
		if (statistics.getCount() == 0) {
			return new Pair<>(-1L, -1L);
		} else {
			return new Pair<>(statistics.getMin(), statistics.getMax());
		}
	}
}
