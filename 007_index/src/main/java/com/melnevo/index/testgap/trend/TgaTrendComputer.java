package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.CoverageSourceOptions;
import com.melnevo.index.testgap.query.TgaFileListRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Builds a TGA trend by assessing the baseline once. It then applies the changes of each later
 * commit up to the end of the interval and emits one entry after each step.
 */
public class TgaTrendComputer {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Counts are keyed by test gap state, in the order of the state list for the coverage mode,
	 * and include zero counts.
	 */
	public record TgaTrendEntry(long timestamp, Map<ETestGapState, Integer> counts) {}

	private final IMelnevoServiceInfo serviceInfo;

	public TgaTrendComputer(IMelnevoServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/**
	 * Process a {@code TgaTrendRequest}. This is done with the help of the
	 * {@link NewlyCoveredMethodsIndex}. Calculating the trend is done by starting at the baseline and traversing the
	 * commits up to the end of the trend: For each commit, the changed files are recalculated and newly covered methods
	 * are applied to a {@link TgaTrendDataCache}, whose {@link AssessedTgaData} are aggregated to get the trend entry
	 * values.
	 * @param timeIntervalParameters The parameters of the trend request.
	 * @param tgaRequestParameters The TGA parameters capturing the users intent.
	 * @return The trend entries for the requested time interval.
	 * @throws StorageException If there is a problem with storing/accessing data.
	 */
	public List<TgaTrendEntry> processTgaTrendRequest(TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, CoverageSourceOptions coverageSourceParameters) throws StorageException {
		RepositoryLogFileIndex logFileIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogFileIndex.class, null);
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(NewlyCoveredMethodsIndex.class, null);

		TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters, timeIntervalParameters,
				tgaRequestParameters, serviceInfo);
		String sourcePathPrefix = request.getPathPrefix();

		TgaTrendDataCache trendDataCache = new TgaTrendDataCache();
		IArchitectureTgaTrendAdjuster architectureAdjuster = new NoOpArchitectureTgaTrendAdjuster();
		if (request.isArchitecturePathRequest()) {
			// The adjuster receives the request's original prefix, so it must be built before the
			// prefix is cleared below.
			architectureAdjuster = handleArchitectureRequest(sourcePathPrefix, trendDataCache, request);
			// for the files affected calculator, the path prefix to use, has to be an empty string (i.e., no prefix)
			sourcePathPrefix = "";
		}

		TouchedFilesCalculator touchedFilesCalculator = new TouchedFilesCalculator(
			newlyCoveredMethodsIndex,
			logFileIndex,
			request.getPartitions(),
			sourcePathPrefix
		);

		return gatherAllRelevantCommitsAndBuildTrend(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				trendDataCache, touchedFilesCalculator, architectureAdjuster, request);
	}

	/**
	 * In case of an architecture request we need to take care of initial trend cache and required adjustment to the
	 * touched files calculation.
	 */
	private IArchitectureTgaTrendAdjuster handleArchitectureRequest(String sourcePathPrefix,
			TgaTrendDataCache trendDataCache, TgaPathRequest rootRequest) throws StorageException {
		CommitDescriptor indexAccessCommit = rootRequest.getIndexAccessCommit();
		// The architecture mapping is read as of the request commit's branch and timestamp.
		HistoryAccessOption readAccess = HistoryAccessOption.readTimestamp(indexAccessCommit.getBranchName(),
				indexAccessCommit.getTimestamp());
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex =
				serviceInfo.getProjectStorageSystem()
						.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, readAccess);

		return new ArchitectureTgaTrendAdjuster(sourcePathPrefix, architectureMappingIndex, trendDataCache);
	}

	private List<TgaTrendEntry> gatherAllRelevantCommitsAndBuildTrend(CoverageSourceOptions coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			TgaTrendDataCache trendDataCache, TouchedFilesCalculator touchedFilesCalculator,
			IArchitectureTgaTrendAdjuster architectureAdjuster, TgaPathRequest rootRequest)
			throws StorageException {
		long endTimestamp = rootRequest.getIndexAccessCommit().getTimestamp();
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		// in case we have HEAD or some other virtual timestamp marker, use the current time
		if (rootRequest.getIndexAccessCommit().isHeadCommit()) {
			endTimestamp = DateTimeUtils.millisNow();
		}

		PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries = getCommitsWithLogEntries(
				rootRequest.getBaselineTimestamp(), endTimestamp, branchName);

		return buildTrend(commitsWithLogEntries, endTimestamp, coverageParameters, timeIntervalParameters,
				tgaRequestParameters, trendDataCache, touchedFilesCalculator, architectureAdjuster, rootRequest);
	}

	private PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> getCommitsWithLogEntries(
		long baselineTimestamp,
		long endTimestamp,
		String branchName
	) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);

		Optional<CommitDescriptor> firstCommitResult = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
				new CommitDescriptor(branchName, endTimestamp), 0L);
		// Without any commit at or before the end there is nothing to traverse. buildTrend then
		// yields only the baseline and end entries.
		if (firstCommitResult.isEmpty()) {
			return PairList.emptyPairList();
		}

		List<CommitDescriptor> history = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
				firstCommitResult.get(), baselineTimestamp);
		// The history is reversed so commits run oldest first. buildTrend applies the deltas in
		// list order and relies on this.
		history = CollectionUtils.reverse(history);

		RepositoryLogIndex logIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
				RepositoryLogIndex.class, null);
		// Log entries are matched to history by index, which the error message below relies on.
		List<RepositoryLogEntryAggregate> logEntries = logIndex.getEntries(history);
		PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries = new PairList<>();
		for (int i = 0; i < logEntries.size(); i++) {
			RepositoryLogEntryAggregate logEntry = logEntries.get(i);
			if (logEntry == null || logEntry.getCommit() == null) {
				// Commits without a log entry are logged and skipped
				LOGGER.error("Did not find log entry for commit: " + history.get(i));
				continue;
			}

			CommitDescriptor commit = logEntry.getCommit();
			// The descriptor comes from the log entry, not the history list. It is resolved to its
			// parented form so merge commits can be recognized when the deltas are applied.
			commitsWithLogEntries.add(commitDescriptorIndex.getCommit(commit), logEntry);
		}

		return commitsWithLogEntries;
	}

	/**
	 * Traverses the commit history from baselineTimestamp to endTimestamp and determines the trend entry values.
	 * @param commitsWithLogEntries The commits of the trend interval together with their log entries, in ascending
	 *                               order.
	 * @param endTimestamp             The timestamp where the trend ends. Adding an entry at this timestamp is only necessary
	 *                                 if it does not coincide with the timestamp of the last commit in
	 *                                 {@code commitsWithLogEntries}.
	 * @return A trend entry list where each contained {@link TgaTrendEntry} entry has a timestamp and TGA counts
	 * 		  determined using a {@link TgaTrendDataCache}. The entries are sorted in ascending order.
	 */
	private List<TgaTrendEntry> buildTrend(PairList<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitsWithLogEntries,
			long endTimestamp, CoverageSourceOptions coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			TgaTrendDataCache trendDataCache, TouchedFilesCalculator touchedFilesCalculator,
			IArchitectureTgaTrendAdjuster architectureAdjuster, TgaPathRequest rootRequest
	) throws StorageException {
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		// The baseline uses the branch of the earliest commit in the interval when there is one,
		// and the request's branch otherwise.
		if (!commitsWithLogEntries.isEmpty()) {
			branchName = commitsWithLogEntries.getFirst(0).getBranchName();
		}
		CommitDescriptor baselineCommit = new CommitDescriptor(branchName, rootRequest.getBaselineTimestamp());

		TgaPathRequest baselineRequest = TgaPathRequest.createRequest(baselineCommit, coverageParameters,
				timeIntervalParameters, tgaRequestParameters, serviceInfo);
		// Only the baseline is fully assessed. Every later entry comes from this cache, changed by
		// per-commit deltas.
		AssessedTgaData baselineData = baselineRequest.fetchAndAssessData();
		trendDataCache.addData(baselineData);

		List<TgaTrendEntry> trend = new ArrayList<>();
		// The first entry always sits at the baseline timestamp, before any delta is applied.
		addTrendEntry(trend, rootRequest.getBaselineTimestamp(), trendDataCache, coverageParameters);

		// Calculate the trend from beginning to end by applying deltas
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitWithLogEntry : commitsWithLogEntries) {
			updateCacheWithCommitDelta(commitWithLogEntry, coverageParameters, timeIntervalParameters, trendDataCache,
					touchedFilesCalculator, architectureAdjuster);
			addTrendEntry(trend, commitWithLogEntry.getFirst().getTimestamp(), trendDataCache, coverageParameters);

		}

		// The trend has to end at endTimestamp. If the last commit does not exactly coincide with this,
		// create a new entry at endTimestamp.
		if (commitsWithLogEntries.isEmpty()
				|| commitsWithLogEntries.getFirst(commitsWithLogEntries.size() - 1).getTimestamp() < endTimestamp) {
			// Example: baseline 100, commits at 150 and 200, end 250 gives entries at 100, 150,
			// 200 and 250. If the last commit is at 250 there are only three entries, and with no
			// commits only 100 and 250.
			addTrendEntry(trend, endTimestamp, trendDataCache, coverageParameters);
		}
		return trend;
	}

	/**
	 * Add a trend entry (timestamp, TGA counts) to the trend with data from the trendDataCache. The entry contains all
	 * states of the requested coverage mode, also those with a count of 0.
	 */
	private static void addTrendEntry(List<TgaTrendEntry> trend, long timestamp, TgaTrendDataCache trendDataCache,
			CoverageSourceOptions coverageSourceOptions) {
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;
		// Execution-only takes precedence over churn when both are set.
		if (coverageSourceOptions.isExecutionOnly()) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		}
		else if (coverageSourceOptions.isChurn()) {
			allStates = ETestGapState.CHURN_TEST_GAP_TREE_MAP_STATES;
		}

		CounterSet<ETestGapState> states = trendDataCache.countStates();
		Map<ETestGapState, Integer> values = new LinkedHashMap<>();
		for (ETestGapState state : allStates) {
			// Iterating the fixed state list rather than the counter keeps every state in the
			// entry, in list order.
			values.put(state, states.getValue(state));
		}
		trend.add(new TgaTrendEntry(timestamp, values));
	}

	/**
	 * For the passed commitWithLogEntry, query the source paths on request and update the trendDataCache with the {@link AssessedTgaData}.
	 */
	private void updateCacheWithCommitDelta(
			Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> commitWithLogEntry,
			CoverageSourceOptions coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaTrendDataCache trendDataCache,
			TouchedFilesCalculator touchedFilesCalculator,
			IArchitectureTgaTrendAdjuster architectureAdjuster
	) throws StorageException {
		ParentedCommitDescriptor commit = commitWithLogEntry.getFirst();
		RepositoryLogEntryAggregate logEntry = commitWithLogEntry.getSecond();
		boolean isExecutionOnly = coverageParameters.isExecutionOnly();

		boolean isExternalAnalysisCommit = false;
		boolean isCodeCommit = false;

		// Without commit types both flags stay false. Only a merge commit can then still apply
		// newly covered methods, and it does so with an empty file list.
		if (logEntry.getCommitTypes() != null) {
			isExternalAnalysisCommit = logEntry.getCommitTypes().contains(ECommitType.EXTERNAL_ANALYSIS);
			isCodeCommit = logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
		}

		// Commits that match neither condition below recalculate no files.
		List<String> filesThatNeedToBeRecalculated = Collections.emptyList();
		// Calculate which files have been touched by this commit. For execution-only
		// coverage, external analysis commits are considered as well.
		if (isCodeCommit || (isExternalAnalysisCommit && isExecutionOnly)) {
			filesThatNeedToBeRecalculated = touchedFilesCalculator
					.calculateTouchedFilesForCommit(commit);
		}

		// In the case of architecture TGA the files that need to be recalculated are adjusted to the mapping from
		// architecture to code files. Otherwise the respective trend data would not be invalidated.
		filesThatNeedToBeRecalculated =
				architectureAdjuster.adjustFilesThatNeedToBeRecalculated(filesThatNeedToBeRecalculated);

		// Invalidate removed files if there were any architecture definition updates
		architectureAdjuster.invalidateFilesRemovedFromTheArchitecture();

		// This runs after the file list was adjusted for architecture and before the code-commit
		// recalculation. For a commit that is both, the freshly assessed data of the recalculated
		// files replaces what was marked covered here.
		if (isExternalAnalysisCommit || commit.isMergeCommit()) {
			CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
			Set<MethodLocation> newlyCoveredMethods = touchedFilesCalculator.calculateNewlyCoveredMethodsForCommit(
				commit, isExecutionOnly, filesThatNeedToBeRecalculated, projectStorageSystem
			);

			// Filter the method list for architecture to code file mapped methods that are not certain to be affected
			newlyCoveredMethods = architectureAdjuster.filterTouchedMethodsThatNeedNoUpdate(newlyCoveredMethods);

			// Newly covered methods are marked as tested churn, or as executed in execution-only
			// mode.
			ETestGapState coveredState = ETestGapState.TESTED_CHURN;
			if (isExecutionOnly) {
				coveredState = ETestGapState.EXECUTED;
			}

			trendDataCache.methodsHaveBeenCovered(newlyCoveredMethods, coveredState);
		}

		if (isCodeCommit) {
			// The delta in this commit does affect coverage, so get the updated coverage and put it into the cache
			TgaFileListRequest request = TgaFileListRequest.createRequest(filesThatNeedToBeRecalculated, commit,
					coverageParameters, timeIntervalParameters, serviceInfo);

			AssessedTgaData assessedData = request.fetchAndAssessData();
			// replace the cached data of the recalculated files with the new data
			trendDataCache.invalidateFiles(filesThatNeedToBeRecalculated);
			trendDataCache.addData(assessedData);
		}
	}


}
