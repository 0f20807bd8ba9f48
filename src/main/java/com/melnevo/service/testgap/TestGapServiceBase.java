package com.melnevo.service.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;
import com.melnevo.service.testgap.index.CrossAnnotator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of the services that assess the methods under a path (or, with the query parameter
 * <code>issueId</code>, the methods changed for that issue) as {@link TestGapInfo}s, after the cross-annotation
 * permission check of {@link CrossAnnotationServiceBase}.
 */
public abstract class TestGapServiceBase extends CrossAnnotationServiceBase {

	/** The issue ID of the query, <code>null</code> if none is given. */
	protected String issueId;

	/** The issue changes of the methods of the last {@link #createTestGapInfosHandlingIssueId} call. */
	protected MethodIssueCollection methodIssueCollection;

	/** {@inheritDoc} Declared here so that {@link TestGapServiceOptions} reads the request's storage. */
	@Override
	protected ISolmeRioServiceInfo getServiceInfo() {
		return super.getServiceInfo();
	}

	/** Reads the issue ID of the query and delegates to {@link #processTestGapQuery(HttpQuery)}. */
	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		issueId = query.getStringParameter("issueId");
		return processTestGapQuery(query);
	}

	/** Processes the query once the user may read all cross-annotation projects. */
	protected abstract HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Returns the methods in files under the path prefix, each with its latest test in the given partitions. With an
	 * issue ID only the methods changed for the issue after the baseline are returned.
	 */
	protected List<TestGapInfo> createTestGapInfosHandlingIssueId(List<String> partitions, String pathPrefix,
			long baseline, HistoryAccessOption readAccess) throws StorageException {
		List<AssociatedMethodInfo> methods = openProjectIndex(MethodInfoIndex.class, readAccess)
				.getMethodInfosForPathPrefix(pathPrefix);
		methodIssueCollection = new MethodIssueCollection(methods,
				openProjectIndex(MethodIssueIndex.class, readAccess));
		if (issueId != null) {
			methods.removeIf(method -> methodIssueCollection.getLastCommitToIssue(method, issueId, baseline) <= baseline);
		}
		Map<String, Long> latestTimestampByPartition = new HashMap<>();
		openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, readAccess).getPartitionToLastUpdateMap()
				.forEach((partition, commit) -> latestTimestampByPartition.put(partition, commit.getTimestamp()));
		Map<MethodLocation, Long> lastTests = new HashMap<>();
		for (AssociatedMethodTimestamp test : openProjectIndex(MethodLastTestedIndex.class, readAccess)
				.getTestInfosForPartitionsAndPathPrefix(partitions, pathPrefix, latestTimestampByPartition)) {
			lastTests.merge(new MethodLocation(test.getUniformPath(), test.getAssociatedRegion()), test.getTimestamp(),
					Long::max);
		}
		return CollectionUtils.map(methods, method -> new TestGapInfo(method,
				lastTests.getOrDefault(method.getLocation(), UnassessedMethodData.NEVER_TESTED)));
	}

	/**
	 * Returns the test gap state of the method relative to the baseline (see {@link TgaAssessor}). With an issue ID the
	 * method's last change for the issue counts; execution in the cross-annotation projects counts as a test.
	 */
	protected ETestGapState getNodeState(TestGapInfo info, long baseline, boolean executionOnly,
			List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		long lastChange = info.getLastChange(null);
		if (issueId != null) {
			lastChange = methodIssueCollection.getLastCommitToIssue(info, issueId, baseline);
		}
		boolean crossAnnotated = CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes,
				getProjectStorageSystem()).isExecutedByCrossAnnotation(info);
		UnassessedMethodData method = new UnassessedMethodData(info.getLocation(), info.getMethodName(), lastChange,
				info.getLastTestTimestamp(), info.isAddedByLastChange(getProjectStorageSystem()), crossAnnotated);
		return new TgaAssessor(baseline, executionOnly, false).assess(new UnassessedTestGapData(List.of(method)))
				.getMethods().get(0).getTestGapState();
	}

	/** The issues in whose context methods were changed, each with the time of the method's last change for it. */
	protected static class MethodIssueCollection {

		/** The issue ID to last change timestamp mappings by method location. */
		private final Map<MethodLocation, Map<String, Long>> mappings = new HashMap<>();

		/** Constructor: loads the mappings of the given methods from the index. */
		private MethodIssueCollection(List<AssociatedMethodInfo> methods, MethodIssueIndex index)
				throws StorageException {
			List<MethodLocation> locations = CollectionUtils.map(methods, AssociatedMethodInfo::getLocation);
			List<Map<String, Long>> issueMappings = index.getMappingsForLocations(locations);
			for (int i = 0; i < locations.size(); i++) {
				mappings.put(locations.get(i), issueMappings.get(i));
			}
		}

		/**
		 * Returns the time of the last commit to the issue that changed the method, or the start time if that is later
		 * or the method was not changed for the issue.
		 */
		public long getLastCommitToIssue(AssociatedMethodInfo method, String issueId, long startTime) {
			return Math.max(startTime, mappings.getOrDefault(method.getLocation(), Map.of()).getOrDefault(issueId,
					startTime));
		}
	}
}
