package com.melnevo.index.merge_request.voting;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;

/** Performs a voting action on a commit and records its outcome in the {@link VotingRecordIndex}. */
public class VotingRecorder {

	private static final Logger LOGGER = LogManager.getLogger();
	private final VotingRecordIndex votingRecordIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

	private final CommitDescriptor commit;
	private final String reason;

	/**
	 * @param votingRecordIndex   to store the vote status.
	 * @param repositoryLogIndex  to resolve the revision of the commit
	 * @param externalResultsPartitionLastUpdateIndex to determine the partitions updated with the commit
	 * @param commit              on which the vote takes place
	 */
	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
						  ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex,
						  CommitDescriptor commit) {
		// Uses a fixed default reason for regular code commits.
		this(votingRecordIndex, repositoryLogIndex, externalResultsPartitionLastUpdateIndex, commit, "Voted on regular code commit");
	}

	/**
	 * @param votingRecordIndex   to store the vote status.
	 * @param repositoryLogIndex  to resolve the revision of the commit
	 * @param externalResultsPartitionLastUpdateIndex to determine the partitions updated with the commit
	 * @param commit              on which the vote takes place
	 * @param reason              to include in the vote comment
	 */
	public VotingRecorder(VotingRecordIndex votingRecordIndex, RepositoryLogIndex repositoryLogIndex,
						  ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex,
						  CommitDescriptor commit, String reason) {
		this.votingRecordIndex = votingRecordIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.commit = commit;
		this.reason = reason;
		this.externalResultsPartitionLastUpdateIndex = externalResultsPartitionLastUpdateIndex;
	}

	/**
	 * Records the result of the provided action as a {@link VotingRecord} for {@link #commit} if the vote was
	 * successful, or the record of a {@link VotingException} thrown by the action. Other states are not recorded.
	 */
	public void record(RecordedVotingAction action) throws StorageException {
		try {
			// The commit and revision are logged before the action runs, so failed or canceled
			// votes are logged as well.
			logCommitAndRevision();
			EVotingState state = vote(action);
			// Only successful states are stored. UNVOTED, which results from cancellation, and any
			// other state returned normally leave the existing record untouched.
			if (state == EVotingState.VOTED || state == EVotingState.VOTED_NEGATIVE || state == EVotingState.VOTED_POSITIVE) {
				votingRecordIndex.setVotingRecord(commit, VotingRecord
						.successful(state, commit, getVotingComment(state),
								this.externalResultsPartitionLastUpdateIndex.getPartitionsUpdatedWithCommit(commit)));
				LOGGER.info(LoggingUtils.INTERACTION, () -> "Successfully voted on " + commit);
			}
		} catch (VotingException e) {
			// Only ERROR is logged as an error. States such as SKIPPED are expected outcomes and
			// are logged at info level.
			if (e.getRecord().getState() == EVotingState.ERROR) {
				LOGGER.error(LoggingUtils.INTERACTION, "Could not vote on " + commit + ": " + e.getMessage(), e);
			} else {
				LOGGER.info(LoggingUtils.INTERACTION,
						"Voting for " + commit + " terminated with state '" + e.getRecord().getState()
								+ "' and message '" + e.getMessage() + "'");
			}

			// The exception's record is stored whatever its state is, and it overwrites any
			// earlier record for this commit.
			votingRecordIndex.setVotingRecord(commit, e.getRecord());
		}
	}

	private String getVotingComment(EVotingState state) throws StorageException {
		String comment = "Voted on code commit " + getRevision();
		switch (state) {
			case VOTED:
				comment += ". The vote is not marked as negative or positive.";
				break;
			case VOTED_POSITIVE:
				comment += ". The vote is positive due to no findings being present.";
				break;
			case VOTED_NEGATIVE:
				comment += ". The vote is negative due to findings being present.";
				break;
			// For any state other than the three voted ones, the configured reason is appended
			// instead of a fixed sentence.
			default:
				comment = comment + ". " + reason;
				break;
		}
		return comment;
	}

	private String getRevision() throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry != null) {
			return repositoryLogEntry.getRevision();
		}
		// Falls back to the commit's text when the log index has no entry, so the comment always
		// names something.
		return commit + " (Revision not available)";
	}

	private void logCommitAndRevision() throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry != null) {
			LOGGER.info(LoggingUtils.INTERACTION,
					() -> "Voting on " + commit + " with revision " + repositoryLogEntry.getRevision());
		} else {
			LOGGER.info(LoggingUtils.INTERACTION, () -> "Voting on " + commit + " (Revision not available)");
		}
	}

	/**
	 * A StorageException becomes an error VotingException, so it is recorded by record(). A
	 * cancellation returns UNVOTED, so nothing is recorded for it.
	 */
	private static EVotingState vote(RecordedVotingAction action) throws VotingException {
		try {
			return action.vote();
		} catch (StorageException e) {
			throw new VotingException.Error(null, e);
		} catch (ExecutionCanceledException e) {
			return EVotingState.UNVOTED;
		}
	}

	/**
	 * An action that should be voting-recorded. This means, afterwards Melnevo will remember the state of this action
	 * with regards to analyzing the commit.
	 */
	@FunctionalInterface
	public interface RecordedVotingAction {

		/**
		 * Votes on the commit and returns the state.
		 *
		 * @return the state of the voting execution.
		 * @throws StorageException       if there is an error when accessing the store
		 * @throws VotingException        if voting ended with an outcome that should be recorded as is
		 * @throws ExecutionCanceledException if the voting was canceled
		 */
		EVotingState vote() throws StorageException, VotingException, ExecutionCanceledException;
	}
}
