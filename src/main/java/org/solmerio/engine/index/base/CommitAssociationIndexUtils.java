package org.solmerio.engine.index.base;

/** Utilities for querying indexes of objects associated with commits. */
public class CommitAssociationIndexUtils {

	/** How the commits of a branch are followed when querying objects associated with commits. */
	public enum EBranchFollowMode {

		/** Only the commits on the branch itself. */
		BRANCH;
	}
}
