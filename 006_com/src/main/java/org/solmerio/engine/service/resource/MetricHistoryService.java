package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Service for retrieving the metric history of a resource.
 */
@ASolmeRioService(id = "metric-history/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the metric history for a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTrendEntry>", description = "Returns the history of metric values for the resource given after the slash. "
		+ "The data is to be interpreted with respect to the metrics schema available via the metrics service. Note that the returned "
		+ "entries have the childMetrics attribute cleared to save transmission bandwidth.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.START_PARAMETER_NAME, description = "The begin of the history range (in milliseconds since 1970)."
				+ " If not provided, begins with first available data."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricHistoryService.LENGTH_PARAMETER_NAME, description = "The maximal number of milliseconds of history to return (backwards from the end)."
				+ " If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MetricHistoryService extends AnalysisAwareQueryBasedCachingService {

	/** Name of the branch parameter */
	/* package */ static final String BRANCH_PARAMETER = "branch";

	/** Begin timestamp parameter name. */
	/* package */ static final String START_PARAMETER_NAME = "start";

	/** End timestamp parameter name. */
	/* package */ static final String END_PARAMETER_NAME = "end";

	/** Length of history parameter name. */
	/* package */ static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** Value for unbounded history. */
	private static final long BEGINNING_OF_HISTORY = 1;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()),
				"/");
		return serializeObjectToHttp(getMetricHistory(query, uniformPath, getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser()), query);
	}

	/** Extracts the metric history for the provided path after appropriate interpretation of the start, end and length parameters. */
	/* package */ static List<MetricTrendEntry> getMetricHistory(HttpQuery query, String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User user)
			throws StorageException, BadRequestException {

		CommitDescriptor startCommit = getStartCommit(query, projectStorageSystem);

		long now = DateUtils.getNow().getTime();
		CommitDescriptor endCommit = getEndCommit(query, projectStorageSystem, now);

		// The default of -1 means unlimited. Any non-positive length leaves the start and end as
		// they were resolved.
		long maxMilliseconds = query.getLongParameter(LENGTH_PARAMETER_NAME, -1L);
		if (maxMilliseconds > 0) {
			// When a length is given, the end is taken from the timestamp of the resolved end
			// commit (now for HEAD). The branch of the resolved commit is kept. One is
			// added to the end. Example: end 1000 and length 500 give end 1001 and start 501.
			long endTimestamp = endCommit.isHeadCommit() ? now : endCommit.getTimestamp();
			long actualEndTimestamp = endTimestamp + 1;
			endCommit = new CommitDescriptor(endCommit.getBranchName(), actualEndTimestamp);
			// When a length is given, it replaces any explicit start. The start is clamped to
			// BEGINNING_OF_HISTORY, which means no start boundary entry is added.
			startCommit = new CommitDescriptor(startCommit.getBranchName(),
					Math.max(BEGINNING_OF_HISTORY, endCommit.getTimestamp() - maxMilliseconds));
		}
		return calculateMetricHistoryResult(uniformPath, startCommit, endCommit, projectStorageSystem,
				globalStorageSystem, user);
	}

	/**
	 * Extracts the metric history for the provided path after appropriate
	 * interpretation of the start, end and length parameters.
	 *
	 * @param uniformPath
	 *            The uniform path to a resource
	 * @param startCommit
	 *            The lower bound of the history range
	 * @param endCommit
	 *            The upper limit of the history range
	 * @param projectStorageSystem
	 *            The storage system to access
	 * @param globalStorageSystem
	 *            The global storage system
	 * @param user
	 *            The current user
	 *
	 * @return The list of metric trend entries
	 */
	public static List<MetricTrendEntry> calculateMetricHistoryResult(String uniformPath, CommitDescriptor startCommit,
			CommitDescriptor endCommit, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User user) throws BadRequestException, StorageException {

		// open the appropriate index (depends on the kind of uniform path)
		List<TrendEntry<Object[]>> elementHistory = extractMetricHistory(UniformPathCompatibilityUtil.convert(uniformPath),
				startCommit, endCommit, projectStorageSystem, globalStorageSystem, user);

		// Boundary entries are added before the sort, so their insertion positions do not decide
		// the final order.
		addValueForBoundaries(uniformPath, startCommit, endCommit, elementHistory, projectStorageSystem);

		// The sort uses the natural ordering of TrendEntry.
		Collections.sort(elementHistory);
		return createResult(elementHistory);
	}

	/**
	 * Reads the end commit from the query.
	 *
	 * @param query
	 *            The given query
	 * @param projectStorageSystem
	 *            The given project storage system
	 * @param now
	 *            The timestamp "now"
	 *
	 * @return The end commit
	 */
	public static CommitDescriptor getEndCommit(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem,
                                                 long now) throws StorageException {

		return getCommitForParameters(query, projectStorageSystem, END_PARAMETER_NAME, BRANCH_PARAMETER, now);
	}

	/**
	 * Reads the start commit from the query.
	 *
	 * @param query
	 *            The given query
	 * @param projectStorageSystem
	 *            The given project storage system
	 *
	 * @return The start commit.
	 */
	public static CommitDescriptor getStartCommit(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {

		return getCommitForParameters(query, projectStorageSystem, START_PARAMETER_NAME, BRANCH_PARAMETER,
				BEGINNING_OF_HISTORY);
	}

	/**
	 * Reads the commit from the query.
	 *
	 * @param query
	 *            The given query
	 * @param projectStorageSystem
	 *            The given project storage system
	 * @param commitParameterName
	 *            The name of the commit parameter
	 * @param branchParameter
	 *            the name of the branch parameter
	 * @param defaultTimestamp
	 *            The timestamp used if no commit parameter is given
	 *
	 * @return The commit
	 */
	private static CommitDescriptor getCommitForParameters(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem, String commitParameterName,
			String branchParameter,
			long defaultTimestamp) throws StorageException {

		String commitString = query.getStringParameter(commitParameterName);

		if (commitString != null) {
			// The supplier opens the commit index only when the parse needs it to resolve the
			// commit.
			return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(commitString,
					() -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));

		} else {
			// With neither a commit nor a branch parameter, the project's default branch is used
			// at the default timestamp.
			String branch = query.getStringParameter(branchParameter, getDefaultBranchName(projectStorageSystem));
			return new CommitDescriptor(branch, defaultTimestamp);
		}

	}

	/**
	 * Creates the serializable form of the trend entries.
	 *
	 * @param elementHistory
	 *            The element
	 *
	 * @return The list of result trend entries
	 */
	private static List<MetricTrendEntry> createResult(List<TrendEntry<Object[]>> elementHistory) {
		List<MetricTrendEntry> serializableElementHistory = new ArrayList<>();
		for (TrendEntry<Object[]> entry : elementHistory) {
			long timestamp = entry.getTimestamp();
			Object[] value = entry.getValue();
			serializableElementHistory.add(new MetricTrendEntry(timestamp, value));
		}
		return serializableElementHistory;
	}

	/**
	 * Extract the metric history. Determines the appropriate metric (non-)code
	 * index to use based on the kind of the uniform path.
	 *
	 * @param start
	 *            The begin timestamp
	 * @param end
	 *            The end timestamp
	 * @param projectStorageSystem
	 *            The storage system to access
	 * @param globalStorageSystem
	 *            The global storage system
	 * @param user
	 *            The requesting user
	 *
	 * @return The extracted history
	 */
	private static List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User user) throws BadRequestException, StorageException {

		MetricTrendIndex trendIndex;
		// The checks run in order and the first match wins. A path counted as both non-code and
		// test uses the process metrics trend.
		if (uniformPath.isNonCodePath()) {
			trendIndex = projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend",
					null);
		} else if (uniformPath.isTestPath()) {
			trendIndex = projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE, "test-execution-metric-trend", null);
		} else if (uniformPath.isIssuePath()) {
			// Issue paths skip commit resolution entirely and use the raw start and end
			// timestamps.
			return IssueMetricQueryUtils.getIssueMetricHistory(uniformPath, start.getTimestamp(), end.getTimestamp(),
					projectStorageSystem, globalStorageSystem, user);
		} else {
			trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// The end is moved back to the last actual commit at or before it, but not earlier than
		// start. If there is none, the requested end is used.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp())
				.orElse(end);
		// Only commits on the first-parent chain from the real end back to start become trend
		// points.
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
				start.getTimestamp());
		return trendIndex.extractTrend(uniformPath.toString(), relevantCommits);
	}

	/**
	 * Add the values for the exact begin and end timestamps (if there already is no value for them).
	 */
	private static void addValueForBoundaries(String resourcePath, CommitDescriptor start, CommitDescriptor end,
                                              List<TrendEntry<Object[]>> elementHistory, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		// boundary values are not added for issue metric paths
		if (IssueMetricIndex.isIssueMetricPath(resourcePath)) {
			// Boundary values are read from the metric directory index, which is not used for
			// issue metric paths.
			return;
		}

		// if there is no entry for the start timestamp and the start is not the
		// beginning of history, add one
		if (start.getTimestamp() != BEGINNING_OF_HISTORY
				&& (elementHistory.isEmpty() || elementHistory.get(0).getTimestamp() != start.getTimestamp())) {
			// The start boundary is always inserted at the front of the list.
			addTrendEntry(resourcePath, start, elementHistory, 0, projectStorageSystem);
		}
		// An end entry is added when the history is empty or its last point is not exactly at the
		// end timestamp.
		if (elementHistory.isEmpty()
				|| CollectionUtils.getLast(elementHistory).getTimestamp() != end.getTimestamp()) {
			// timestamps from the future are replaced by now
			CommitDescriptor endDescriptor = end;
			// A future end is read as of now instead, and the added entry then carries the
			// timestamp of now rather than the requested end.
			if (end.getTimestamp() > System.currentTimeMillis()) {
				endDescriptor = new CommitDescriptor(end.getBranchName(), DateUtils.getNow().getTime());
			}
			addTrendEntry(resourcePath, endDescriptor, elementHistory, elementHistory.size(), projectStorageSystem);
		}
	}

	/**
	 * Add the trend entry for the given commit to the element history at the
	 * position specified by insertionPos.
	 *
	 * @param resourcePath
	 *            The resourcePath
	 * @param commit
	 *            The given commit
	 * @param elementHistory
	 *            The element history
	 * @param insertionPos
	 *            The insertion position
	 * @param projectStorageSystem
	 *            The storage system to access
	 */
	private static void addTrendEntry(String resourcePath, CommitDescriptor commit,
                                      List<TrendEntry<Object[]>> elementHistory,
                                      int insertionPos, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		MetricDirectoryEntry startEntry = getMetricEntry(resourcePath, commit, projectStorageSystem);
		// With no entry at this commit, the history simply has no point at this boundary.
		if (startEntry == null) {
			// no metric entry for this path at the commit
			return;
		}

		Object[] values = startEntry.getValues();
		// The entry is stamped with the commit's timestamp, which for the end may be the clamped
		// value of now.
		TrendEntry<Object[]> trendEntry = new TrendEntry<>(commit.getTimestamp(), values);

		elementHistory.add(insertionPos, trendEntry);
	}

	/**
	 * Get the metric entry for the given resource and commit.
	 *
	 * @return the entry value if present, or null otherwise.
	 */
	private static MetricDirectoryEntry getMetricEntry(String resourcePath,
                                                       CommitDescriptor commit,
                                                       SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		// The directory index is read as it stood on the commit's branch at the commit's
		// timestamp.
		HistoryAccessOption historyOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(resourcePath, projectStorageSystem,
				historyOption);
		return index.getValue(resourcePath);
	}
}
