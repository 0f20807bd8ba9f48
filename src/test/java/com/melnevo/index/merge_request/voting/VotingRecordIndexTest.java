/*
 * Checks the voting record index, which is keyed by commit. "main" gets a negative vote on
 * partitions "a" and "b" at time 10 and a skipped record at time 300. Branch "main-fix" gets an
 * error. The test then checks which records count as successfully voted, the partition check,
 * listing per branch, the newest record per branch and the total count.
 */
package com.melnevo.index.merge_request.voting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of voting outcomes per commit. */
class VotingRecordIndexTest {

	/**
	 * Only voted states count as successful; records are listed per branch without branches whose names start alike,
	 * and the newest one is the one of the latest commit.
	 */
	@Test
	void recordsVotesPerCommit() throws StorageException {
		VotingRecordIndex index = new VotingRecordIndex(new InMemoryStore());
		CommitDescriptor first = new CommitDescriptor("main", 10);
		CommitDescriptor second = new CommitDescriptor("main", 300);
		// "main-fix" starts with "main", which checks that branch listing does not match by
		// prefix.
		CommitDescriptor fix = new CommitDescriptor("main-fix", 5);
		index.setVotingRecord(first, VotingRecord.successful(EVotingState.VOTED_NEGATIVE, first, "", List.of("a", "b")));
		index.setVotingRecord(second, VotingRecord.skipped(second, "no findings"));
		index.setVotingRecord(fix, VotingRecord.error(fix, "failed"));

		assertTrue(index.isMarkedAsSuccessfullyVoted(first));
		assertTrue(index.isMarkedAsSuccessfullyVotedAtTimestampOrNewer(first, 0));
		// Long.MAX_VALUE lies after the record's time of 10, so the check fails.
		assertFalse(index.isMarkedAsSuccessfullyVotedAtTimestampOrNewer(first, Long.MAX_VALUE));
		assertFalse(index.isMarkedAsSuccessfullyVoted(second));
		// A commit with no stored record is not marked as voted.
		assertFalse(index.isMarkedAsSuccessfullyVoted(new CommitDescriptor("main", 11)));

		assertTrue(index.existingVoteDidNotVoteOnAllPartitions(first, List.of("a")));
		assertFalse(index.existingVoteDidNotVoteOnAllPartitions(first, List.of("a", "b")));
		// Without a stored record, the partition check returns false.
		assertFalse(index.existingVoteDidNotVoteOnAllPartitions(new CommitDescriptor("main", 11), List.of("a")));

		assertEquals(List.of(first, second), index.getAllRecordsForBranch("main").extractFirstList());
		assertEquals(EVotingState.SKIPPED, index.getNewestRecordForBranch("main").getState());
		// A branch with no records still gets a record, in state UNVOTED, rather than nothing.
		assertEquals(EVotingState.UNVOTED, index.getNewestRecordForBranch("other").getState());
		// All three records count, across both branches.
		assertEquals(3, index.getAllRecords().size());
	}
}
