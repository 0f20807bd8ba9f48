package org.solmerio.engine.persistence.store.hist;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;

/**
 * Describes how a branched (history-keeping) store is accessed: which branch is read, at which
 * point in time (or the head), and with which timestamp new data is written.
 * <p>
 * A <code>null</code> branch name means unbranched access. A <code>null</code> read timestamp means
 * reading the head. A <code>null</code> write timestamp means writing with the current time.
 */
public class HistoryAccessOption implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The branch accessed, or <code>null</code> for unbranched access. */
	private final String branchName;

	/** The timestamp read at, or <code>null</code> for reading the head. */
	private final Long timestamp;

	/** The timestamp written with, or <code>null</code> for the current time. */
	private final Long writeTimestamp;

	/** Branch of the explicit parent of the written commit, or <code>null</code>. */
	private String explicitParentBranchName;

	/** Timestamp of the explicit parent of the written commit (if a parent branch is set). */
	private long explicitParentTimestamp;

	/** Constructor. */
	private HistoryAccessOption(String branchName, Long timestamp, Long writeTimestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.writeTimestamp = writeTimestamp;
	}

	/** Reads the head of the given branch; writes use the current time. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, null, null);
	}

	/** Reads the head without branches; writes use the current time. */
	public static HistoryAccessOption readHeadUnbranched() {
		return new HistoryAccessOption(null, null, null);
	}

	/**
	 * Reads the head of the given branch; writes use the given timestamp (or the current time if it
	 * is <code>null</code>).
	 */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, Long writeTimestamp) {
		return new HistoryAccessOption(branchName, null, writeTimestamp);
	}

	/** Reads the given branch as of the given timestamp; writes use that timestamp, too. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, timestamp);
	}

	/** Reads as of the given timestamp without branches; writes use that timestamp, too. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return new HistoryAccessOption(null, timestamp, timestamp);
	}

	/** Returns an option that accesses the same point in time, but without branches. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		return new HistoryAccessOption(null, timestamp, writeTimestamp);
	}

	/** Returns an option that reads the given branch as of the given timestamp. */
	public HistoryAccessOption cloneWithNewTimestamp(String branchName, long timestamp) {
		return readTimestamp(branchName, timestamp);
	}

	/**
	 * Sets the commit that becomes the parent of the commit written with this option (instead of
	 * the newest older commit of the branch). This is needed e.g. for the first commit of a branch.
	 */
	public void setExplicitParentCommit(String branchName, long timestamp) {
		this.explicitParentBranchName = branchName;
		this.explicitParentTimestamp = timestamp;
	}

	/** Returns the branch of the explicit parent commit, or <code>null</code> if none is set. */
	public String getExplicitParentBranchName() {
		return explicitParentBranchName;
	}

	/** Returns the timestamp of the explicit parent commit (only valid if its branch is set). */
	public long getExplicitParentTimestamp() {
		return explicitParentTimestamp;
	}

	/** Returns the branch accessed, or <code>null</code> for unbranched access. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp read at, or <code>null</code> when reading the head. */
	public Long getTimestamp() {
		return timestamp;
	}

	/** Returns the timestamp read at, or the current time when reading the head. */
	public long getTimestampOrNow() {
		if (timestamp == null) {
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	/** Returns whether the head is read. */
	public boolean isReadHead() {
		return timestamp == null;
	}

	/** Returns the timestamp to write with (the current time if none was set). */
	public long getWriteTimestampOrNow() {
		if (writeTimestamp == null) {
			return System.currentTimeMillis();
		}
		return writeTimestamp;
	}

	/**
	 * Returns the view of the store for this option. Stores with the option
	 * {@link EStorageOption#BRANCHED} are accessed at the branch and time of this option; all other
	 * stores are returned as they are.
	 */
	public IStore createStore(IStore store, SchemaEntry schemaEntry) {
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			return new BranchCommitReadingStore(store, this);
		}
		return store;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HistoryAccessOption)) {
			return false;
		}
		HistoryAccessOption option = (HistoryAccessOption) other;
		return Objects.equals(branchName, option.branchName) && Objects.equals(timestamp, option.timestamp)
				&& Objects.equals(writeTimestamp, option.writeTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, writeTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String read = "head";
		if (timestamp != null) {
			read = "timestamp " + timestamp;
		}
		String branch = "unbranched";
		if (branchName != null) {
			branch = "branch " + branchName;
		}
		return "Read " + read + " on " + branch;
	}
}
