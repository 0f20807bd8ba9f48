package com.melnevo.index.merge_request.voting;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the outcome of attempts to vote on commits by Melnevo. */
@Index(name = VotingRecordIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED, EStorageOption.BACKUP
})
public class VotingRecordIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "voting-records";

	/** A set of {@link VotingRecord.EVotingState} that directly indicates if a successful vote was made. */
	private static final Set<VotingRecord.EVotingState> SUCCESSFUL_STATES = ImmutableSet.of(
			VotingRecord.EVotingState.VOTED, VotingRecord.EVotingState.VOTED_POSITIVE,
			VotingRecord.EVotingState.VOTED_NEGATIVE);

	/** Constructor. */
	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/** Sets the voting record for the given commit, overwriting any existing one. */
	@VisibleForTesting
	public void setVotingRecord(CommitDescriptor commit, VotingRecord record) throws StorageException {
		// The key is derived from the commit's branch and timestamp, so each commit has at most
		// one record, and the latest write wins.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(record));
	}

	/** Reads the voting record for the given commit or returns {@link Optional#empty()} if not found. */
	public Optional<VotingRecord> getVotingRecord(CommitDescriptor commit) throws StorageException {
		byte[] serializedRecord = store.get(commit.toBranchTimestampKey());
		// A null deserialization result becomes an empty Optional.
		return Optional.ofNullable(StorageUtils.deserialize(serializedRecord));
	}

	/** Returns <code>true</code> if the commit was graded as voted on previously. */
	public boolean isMarkedAsSuccessfullyVoted(CommitDescriptor commit) throws StorageException {
		return getVotingRecord(commit).
				map(record -> SUCCESSFUL_STATES.contains(record.getState())).orElse(false);
	}

	/**
	 * Returns <code>true</code> if the commit was successfully voted on at the given timestamp or later.
	 */
	public boolean isMarkedAsSuccessfullyVotedAtTimestampOrNewer(CommitDescriptor commit, long votingEventTimestamp) throws StorageException {
		// The comparison is inclusive: a record created at exactly votingEventTimestamp counts.
		// Only the three successful states qualify.
		return getVotingRecord(commit).
				map(record -> SUCCESSFUL_STATES.contains(record.getState()) && record.getTimestamp() >= votingEventTimestamp)
				.orElse(false);
	}

	/** Returns all commits and their voting outcomes for the given branch. */
	public PairList<CommitDescriptor, VotingRecord> getAllRecordsForBranch(String branchName)
			throws StorageException {
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith(branchName);
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			CommitDescriptor commit = CommitDescriptor.fromBranchTimestampKey(value.getFirst());
			// A prefix scan on "main" also returns keys of a branch such as "main-fix". Entries
			// whose decoded branch differs are skipped here.
			if (!commit.getBranchName().equals(branchName)) {
				continue;
			}
			results.add(commit, StorageUtils.deserialize(value.getSecond()));
		}
		return results;
	}

	/** Get the newest voting record for a branch. */
	public VotingRecord getNewestRecordForBranch(String branchName) throws StorageException {
		PairList<CommitDescriptor, VotingRecord> records = getAllRecordsForBranch(branchName);
		// A branch without any record yields an unvoted record instead of null.
		VotingRecord result = VotingRecord.unvoted();
		if (!records.isEmpty()) {
			// The last entry is taken as the newest. This is correct only if the store returns
			// entries in ascending timestamp order.
			result = records.getSecond(records.size() - 1);
		}
		return result;
	}

	/** Returns all commits and their voting outcomes. */
	public PairList<CommitDescriptor, VotingRecord> getAllRecords()
			throws StorageException {
		// The empty prefix matches every key, so records of all branches are returned.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith("");
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			results.add(CommitDescriptor.fromBranchTimestampKey(value.getFirst()),
					StorageUtils.deserialize(value.getSecond()));
		}
		return results;
	}

	/**
	 * Checks if there is a voting record for the given commit with a different set of partitions in the vote than the
	 * given partitions.
	 */
	public boolean existingVoteDidNotVoteOnAllPartitions(CommitDescriptor commit,
			List<String> partitionsUpdatedWithCommit) throws StorageException {
		// List equality depends on order, so the same partitions in a different order count as
		// different. A missing record yields false. A record without partitions compares as an
		// empty list.
		return getVotingRecord(commit)
				.map(record -> !record.getPartitionsIncludedInVote().equals(partitionsUpdatedWithCommit)).orElse(false);
	}
}
