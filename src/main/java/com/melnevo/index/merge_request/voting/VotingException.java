package com.melnevo.index.merge_request.voting;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Thrown when voting on a commit ends with an outcome other than a vote. Carries the {@link VotingRecord} that
 * is stored for the commit.
 */
public abstract class VotingException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The record to store for the commit. */
	private final VotingRecord record;

	/** Constructor. */
	protected VotingException(VotingRecord record, String message, Throwable cause) {
		super(message, cause);
		this.record = record;
	}

	/** Returns the record to store for the commit. */
	public VotingRecord getRecord() {
		return record;
	}

	/** Voting was skipped, e.g. because the commit is not relevant. */
	public static class Skipped extends VotingException {

		/** The serial version UID. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public Skipped(CommitDescriptor commit, String message) {
			super(VotingRecord.skipped(commit, message), message, null);
		}
	}

	/** Voting failed with an error. */
	public static class Error extends VotingException {

		/** The serial version UID. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public Error(CommitDescriptor commit, Throwable cause) {
			super(VotingRecord.error(commit, "Error during voting: " + cause.getMessage()),
					cause.getMessage(), cause);
		}
	}
}
