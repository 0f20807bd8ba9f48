package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.lib.commons.logging.ILogger;

/** Read access to a node (commit) of a commit tree. */
public interface ICommitTreeNode {

	/** Returns the revision of the node. */
	CommitTreeRevision getRevision();

	/** Returns the timestamp of the commit as given by the repository. */
	long getOriginalTimestamp();

	/**
	 * Returns the timestamp under which the commit is analyzed; it is set when the commit is scheduled and may differ
	 * from the original timestamp to keep commits ordered after their parents.
	 */
	OptionalLong getAdjustedTimestamp();

	/** Returns the revisions of the parents. */
	List<CommitTreeRevision> getParentRevisions();

	/**
	 * Returns the nearest ancestors that are not {@link ECommitTreeNodeState#EMPTY}: empty parents are replaced by
	 * their own non-empty ancestors.
	 */
	List<ICommitTreeNode> getNonEmptyParents(ILogger logger);

	/** Returns the processing state. */
	ECommitTreeNodeState getState();
}
