package org.solmerio.engine.index.repository.committree;

/** The processing state of a {@link CommitTreeNode}. */
public enum ECommitTreeNodeState {

	/** The commit is known, but no analysis has been scheduled for it yet. */
	UNPROCESSED,

	/** An analysis of the commit has been scheduled, but its changes have not been looked at yet. */
	SCHEDULED,

	/** The commit has been looked at, but contains no relevant changes; it is not analyzed. */
	EMPTY,

	/** The changes of the commit have been looked at and stored for its analysis. */
	ANALYZED;

	/** Returns whether no analysis has been scheduled for a commit in the given state yet. */
	public static boolean isUnScheduledState(ECommitTreeNodeState state) {
		return state == UNPROCESSED;
	}
}
