package org.solmerio.engine.persistence.store.branched;

/**
 * Information about a commit in a branched store: its name (branch and timestamp), the name of its
 * parent commit (or <code>null</code>) and its timestamp.
 */
public class BranchCommitInfo {

	/** The name of the commit. */
	private final byte[] commitName;

	/** The name of the parent commit, or <code>null</code>. */
	private final byte[] parentCommitName;

	/** The timestamp of the commit. */
	private final long timestamp;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName, byte[] parentCommitName, long timestamp) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.timestamp = timestamp;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the name of the parent commit, or <code>null</code> for a first commit. */
	public byte[] getParentCommitName() {
		return parentCommitName;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return BranchedStoreUtils.parseCommitName(commitName).toString();
	}
}
