package com.melnevo.index.merge_request;

import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.MergeRequestIndex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PostRevisionCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * A step that synchronizes merge requests between code collaboration platforms (Azure DevOps/GitHub/...) and the
 * merge request index.
 */
@AnalysisStep
public abstract class MergeRequestSynchronizerBase<Provider extends MergeRequestProvider<?>> extends PeriodicAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected MergeRequestIndex mergeRequestIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	/**
	 * Synchronizes all possessed merge requests from the repository. Merge requests that either no longer exist or are
	 * closed are removed from the index. If merge requests are existing, they are reassociated with the existing ones
	 * in the index or, if not previously existing, added to the index.
	 *
	 * @return A commit descriptor holding all merge request HEADs of which a change has been detected, or
	 * <code>null</code> if the polling interval has not yet passed.
	 */
	@Override
	public CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		// Collected commits are returned even when a ServiceCallException ends the loop early, so
		// the heads found before the failure are still rescheduled.
		List<CommitDescriptor> reschedulePostRevisionTriggerCommits = new ArrayList<>();

		try {
			Provider mergeRequestProvider = createMergeRequestProvider();
			// A null result means no run happened, as documented above.
			if (!lastPollTimeExceedsInterval(mergeRequestProvider.getRepositoryName())) {
				// we have updated merge requests recently, so we skip this run completely
				return null;
			}
			List<MergeRequest> mergeRequests = mergeRequestProvider.getMergeRequests();
			for (MergeRequest mergeRequest : mergeRequests) {
				if (mergeRequest.shouldBeRemovedFromIndex()) {
					mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				} else {
					// Reschedules only when the index reports a new merge request or a changed
					// source head.
					if (mergeRequestIndex.reassociateMergeRequest(mergeRequest)) {
						// New MR or source branch HEAD changed, we add the branch head commit to be re-run if it is live
						Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
								mergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex);
						commit.ifPresent(reschedulePostRevisionTriggerCommits::add);
					}
				}
			}

			// Must come after the loop over listed merge requests, because the listed set is
			// subtracted from the stored ones.
			updateNotOpenMergeRequests(mergeRequestProvider, mergeRequests);
			// Set only after a full pass. After a ServiceCallException the timestamp stays old, so
			// the next run polls again without waiting out the interval.
			mergeRequestIndex.setLastPollTimestamp(mergeRequestProvider.getRepositoryName(), Instant.now());
		} catch (ServiceCallException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return new PostRevisionCommitDescriptor(reschedulePostRevisionTriggerCommits);
	}

	private boolean lastPollTimeExceedsInterval(String repositoryName) throws StorageException {
		Instant lastPollTimestamp = mergeRequestIndex.getLastPollTimestamp(repositoryName);
		int mergeRequestPollingIntervalSeconds = GitRepositoryManagementConnectorDescriptorBase.MERGE_REQUEST_POLLING_INTERVAL_SECONDS;
		// The check is strict. With an interval of 60 s and a last poll at 12:00:00, a run at
		// exactly 12:01:00 is still skipped.
		return lastPollTimestamp.plusSeconds(mergeRequestPollingIntervalSeconds).isBefore(Instant.now());
	}

	protected abstract Provider createMergeRequestProvider() throws StorageException, ServiceCallException;

	protected ExternalCredentials getExternalCredentials(String accountIdentifier) throws StorageException {
		// A missing account raises StorageException, which the ServiceCallException handler in
		// executeAndReturnCommitResult does not catch.
		return AccountBasedRepositoryConnectorBase.getExternalCredentials(accountIdentifier, externalCredentialsIndex)
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
	}

	/**
	 * @param mergeRequests Contains all merge requests currently listed by the platform for the project
	 */
	private void updateNotOpenMergeRequests(Provider mergeRequestProvider, List<MergeRequest> mergeRequests)
			throws StorageException, ServiceCallException {
		List<MergeRequest> storedMergeRequests = this.mergeRequestIndex.getAllMergeRequests();
		// removeAll uses MergeRequest.equals, so a stored entry whose source head differs from the
		// listed one stays in this list and is fetched again below.
		storedMergeRequests.removeAll(mergeRequests);
		LOGGER.info(
				"Found {} MRs, which are stored, but not listed as open on the code collaboration platform with ids {}",
				storedMergeRequests.size(),
				storedMergeRequests.stream().map(storedMergeRequest -> storedMergeRequest.identifier.toString())
						.collect(Collectors.joining(","))
		);
		String repositoryName = getRepositoryName();
		for (MergeRequest storedMergeRequest : storedMergeRequests) {
			// request only in context of PR's own repository
			if (!repositoryName.equals(storedMergeRequest.getRepositoryName())) {
				continue;
			}
			// One platform call for each stored merge request that the listing did not return.
			MergeRequest mergeRequest = mergeRequestProvider.getMergeRequest(storedMergeRequest.getId());

			if (mergeRequest == null) {
				// No longer existing, remove it.
				mergeRequestIndex.removeMergeRequest(storedMergeRequest.identifier);
			} else if (mergeRequest.shouldBeRemovedFromIndex()) {
				// Neither open nor merged
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			} else {
				// The MR still exists and is open or merged, so it is kept in the index.
				mergeRequestIndex.reassociateMergeRequest(mergeRequest);
			}
		}
	}

	protected abstract String getRepositoryName();

}
