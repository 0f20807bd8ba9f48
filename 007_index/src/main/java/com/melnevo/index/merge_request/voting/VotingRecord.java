package com.melnevo.index.merge_request.voting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Remembers the outcome of an attempt to vote on a commit by Melnevo. */
@ExportToTypeScript
public class VotingRecord implements Serializable {

	/**
	 * Changing this value breaks Java deserialization of instances serialized before the change.
	 */
	private static final long serialVersionUID = -1L;

	/** The time at which the voting was executed. */
	@JsonProperty("timestamp")
	public final long timestamp = System.currentTimeMillis();

	/** The outcome of the voting attempt. */
	@JsonProperty("state")
	public final EVotingState state;

	/** The commit that voting was attempted for, or null if there is none. */
	@JsonProperty("commit")
	public final @Nullable CommitDescriptor commit;

	/** The message describing the outcome of the voting process. */
	@JsonProperty("comment")
	public final String comment;

	/** The partition names that were included in the vote. May be null. */
	private final @Nullable List<String> partitionsIncludedInVote;

	/**
	 * Instances are created only through the factory methods below. The timestamp field is fixed
	 * when the record is constructed, not when it is stored or read.
	 */
	private VotingRecord(EVotingState state, CommitDescriptor commit, String comment,
			List<String> partitionsIncludedInVote) {
		this.state = state;
		this.commit = commit;
		this.comment = comment;
		this.partitionsIncludedInVote = partitionsIncludedInVote;
	}

	/** The outcome of the voting attempt. */
	public EVotingState getState() {
		return state;
	}

	/** The time at which the voting was executed. */
	public long getTimestamp() {
		return timestamp;
	}

	/** The message describing the outcome of the voting process. */
	public String getComment() {
		return comment;
	}

	/** The partition names that were included in the vote, or an empty list if none were recorded. */
	public List<String> getPartitionsIncludedInVote() {
		// The field can be null when successful() is given null. Returning an empty list lets
		// callers compare it with equals without a null check.
		if (partitionsIncludedInVote == null) {
			return Collections.emptyList();
		}
		return partitionsIncludedInVote;
	}

	@Override
	public String toString() {
		// The commit and the partition list are not included in this text.
		return "VotingRecord{" +
				"timestamp=" + timestamp +
				", state=" + state +
				", comment='" + comment + '\'' +
				'}';
	}

	/** Creates a voting record indicating that voting was attempted successfully. */
	/* package */
	static VotingRecord successful(EVotingState state, CommitDescriptor commit, String comment,
			List<String> partitionsIncludedInVote) {
		return new VotingRecord(state, commit, comment, partitionsIncludedInVote);
	}

	/** Creates a voting record indicating that voting was not possible due to an error. */
	/* package */
	static VotingRecord error(CommitDescriptor commit, String comment) {
		// Error and skipped records always carry an empty partition list.
		return new VotingRecord(EVotingState.ERROR, commit, comment, Collections.emptyList());
	}

	/** Creates a voting record indicating that voting was requested, but eventually skipped. */
	public static VotingRecord skipped(CommitDescriptor commit, String comment) {
		return new VotingRecord(EVotingState.SKIPPED, commit, comment, Collections.emptyList());
	}

	/** Creates a voting record indicating that voting is not yet done. */
	public static VotingRecord unvoted() {
		// This is the only factory that sets a null commit. VotingRecordIndex uses it as the
		// default for branches that have no record.
		return new VotingRecord(EVotingState.UNVOTED, null, "Melnevo has not yet voted.", Collections.emptyList());
	}

	/** Possible outcomes of a voting attempt. */
	@ExportToTypeScript
	public enum EVotingState {

		/** Voting was successful, without being marked as positive or negative. */
		VOTED,

		/** Voting was skipped. */
		SKIPPED,

		/** Voting was not possible due to an error. */
		ERROR,

		/** Voting was successful and provided positive feedback. */
		VOTED_POSITIVE,

		/** Voting was successful and provided negative feedback since findings were present. */
		VOTED_NEGATIVE,

		/** Voting has not yet been performed. */
		UNVOTED
	}
}
