package com.melnevo.index.merge_request;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.InteractionLogMessage;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Various helper methods for merge requests.
 */
public class MergeRequestUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String INFO_LOG_CALL_MESSAGE = "Performing call to ";
	private static final String ERROR_DURING_LOG_CALL_MESSAGE = "Could not perform call to ";

	/**
	 * Retrieves the log file entries for each commit in the merge request relevant for our analysis (i.e. without
	 * external analysis commits).
	 */
	public static List<RepositoryLogFileEntry> determineRepositoryLogFileEntriesInMergeRequest(
			RepositoryLogIndex repositoryLogIndex,
			RepositoryLogFileIndex repositoryLogFileIndex, MergeBaseInfo mergeBaseInfo)
			throws StorageException {
		List<CommitDescriptor> relevantCommits = mergeBaseInfo.getRelevantCommits();
		List<RepositoryLogEntryAggregate> logEntries = repositoryLogIndex.getEntries(relevantCommits);
		// Drops commits that have no log entry and commits whose log entry carries the "external
		// analysis" repository identifier. Only code commits are then used to look up changed
		// files.
		relevantCommits = logEntries.stream().filter(Objects::nonNull)
				.filter(log -> !log.containsRepositoryIdentifier(
						"external analysis"))
				.map(CommitAssociatedObjectBase::getCommit).collect(Collectors.toList());
		return repositoryLogFileIndex.getEntriesByCommits(relevantCommits);
	}

	/**
	 * Converts the given log file entries into churn infos, one per uniform path. The entries are processed in commit
	 * timestamp order, so later entries overwrite earlier ones for the same path. Deleted files are reported as
	 * deletions, all others as edits.
	 */
	public static List<TokenElementChurnInfo> filterExternalUploadLogFileEntries(
			List<RepositoryLogFileEntry> logFileEntries) {
		// filter changed files with the same uniform path by overwriting entries
		Map<String, TokenElementChurnInfo> churnInfos = new HashMap<>();

		// Sorts the caller's list in place, so the list must be mutable. Ascending timestamp order
		// lets the last put for a path win. For example, a path edited at t=1 and deleted at t=2
		// ends up as DELETE.
		logFileEntries
				.sort(Comparator.comparing(CommitAssociatedObjectBase::getCommit, CommitDescriptor.BY_TIMESTAMP_COMPARATOR));
		for (RepositoryLogFileEntry logFileEntry : logFileEntries) {
			String uniformPath = logFileEntry.getUniformPath();

			// A path deleted and later re-added or edited is reported as EDIT, because the later
			// entry overwrites the deletion.
			if (logFileEntry.isDeleted()) {
				churnInfos.put(uniformPath, new TokenElementChurnInfo(uniformPath, ERepositoryChangeType.DELETE));
				continue;
			}
			churnInfos.put(uniformPath, new TokenElementChurnInfo(uniformPath, ERepositoryChangeType.EDIT));
		}
		// Sorting the values makes the output order independent of HashMap iteration order.
		return CollectionUtils.sort(churnInfos.values());
	}

	/** Executes the given service call callback and handles {@link ServiceCallException} logging. */
	public static <T> T performServiceCallWithLogging(String reason, String targetUri, String targetId,
			CollectionUtils.SupplierWithException<T, Exception> serviceCallCallback) throws ServiceCallException {
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));
		// Everything the callback throws, including Errors, is logged once here with the reason
		// and target, then rethrown as a ServiceCallException.
		try {
			return serviceCallCallback.get();
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri, targetId), e);
			throw asServiceCallException(e);
		}
	}

	/** Executes the given service call callback and handles {@link ServiceCallException} logging. */
	public static void performServiceCallWithLogging(String reason, String targetUri, String targetId,
			CollectionUtils.ConsumerWithException<Void, Exception> serviceCallCallback) throws ServiceCallException {
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));
		try {
			// Void has no instances, so null is the only argument that can be passed.
			serviceCallCallback.accept(null);
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri, targetId), e);
			throw asServiceCallException(e);
		}
	}

	/**
	 * A ServiceCallException is passed through unchanged so it is not wrapped a second time.
	 */
	private static ServiceCallException asServiceCallException(Throwable throwable) {
		if (throwable instanceof ServiceCallException) {
			return (ServiceCallException) throwable;
		} else {
			return new ServiceCallException(throwable);
		}
	}

	/** Executes the given service call callback and handles {@link ServiceCallException} logging. */
	public static <T> T performServiceCallWithLogging(String reason, String targetUri, long targetId,
			CollectionUtils.SupplierWithException<T, Exception> serviceCallCallback) throws ServiceCallException {
		// The numeric id is rendered in decimal for the log message, for example 42 becomes "42".
		return performServiceCallWithLogging(reason, targetUri, Long.toString(targetId), serviceCallCallback);
	}

	/** Executes the given service call callback and handles {@link ServiceCallException} logging. */
	public static void performServiceCallWithLogging(String reason, String targetUri, long targetId,
			CollectionUtils.ConsumerWithException<Void, Exception> serviceCallCallback) throws ServiceCallException {
		performServiceCallWithLogging(reason, targetUri, Long.toString(targetId), serviceCallCallback);
	}

	/**
	 * Helper method that performs a safety check for the given MR's head commit. If the commit exists and its branch is
	 * in live analysis, it is returned, otherwise an empty Optional is returned.
	 */
	public static Optional<CommitDescriptor> retrieveMergeRequestHeadCommitIfLive(MergeRequest mergeRequest,
			RepositoryRevisionIndex repositoryRevisionIndex, BranchAnalysisStateIndex branchAnalysisStateIndex)
			throws StorageException {
		// An empty result means the source head revision is not known to the revision index.
		Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstCommit(mergeRequest.sourceHead);
		if (commit.isEmpty()) {
			return Optional.empty();
		}
		CommitDescriptor commitDescriptor = commit.get();
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commitDescriptor.getBranchName());
		// A missing analysis state is logged and treated as not live instead of failing the
		// caller.
		if (analysisState == null) {
			LogManager.getLogger().error("Analysis state is null for " + commit
					+ ". Skipping further processing of merge request: " + mergeRequest.getId() + ".");
			return Optional.empty();
		}
		// Every state other than LIVE_ANALYSIS yields empty, so callers only act on branches under
		// live analysis.
		if (analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			return Optional.empty();
		}
		return commit;
	}
}
