package org.solmerio.engine.index.repository.committree;

/** The processing state of a {@link CommitTreeNode}. */
public enum ECommitTreeNodeState {

	/** The commit is known, but no analysis has been scheduled for it yet. */
	UNPROCESSED,

	/** An analysis of the commit has been scheduled (or done). */
	SCHEDULED,

	/** The commit has been looked at, but contains no relevant changes; it is not analyzed. */
	EMPTY;

	/** Returns whether no analysis has been scheduled for a commit in the given state yet. */
	public static boolean isUnScheduledState(ECommitTreeNodeState state) {
		return state == UNPROCESSED;
	}
}
