package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A commit tree as used by a change retriever: besides expansion, it schedules the analysis of its commits and is
 * persisted.
 */
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/** Stores the tree. */
	void persist() throws StorageException;

	/** Returns the nodes as stored in the tree itself (without any decoration). */
	List<CommitTreeNode> getAllRawNodes();

	/**
	 * Returns the scheduled node with the given adjusted commit.
	 * 
	 * @throws RepositoryNeedsRollbackException
	 *             if there is no such node, as then the tree is inconsistent with the analysis.
	 */
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws RepositoryNeedsRollbackException;

	/** Returns whether there is an unprocessed node that can be scheduled. */
	boolean hasSchedulableNodes(Predicate<CommitTreeNode> isSchedulableFilter);

	/**
	 * Marks all schedulable nodes as scheduled and adds their (modified) adjusted commits to the schedulable commits
	 * (if that list is not {@code null}); the commits of nodes that will become schedulable later are added to the
	 * scheduling announcements.
	 */
	void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier,
			List<CommitDescriptor> schedulableCommits, List<CommitDescriptor> schedulingAnnouncements);

	/** Returns an unprocessed node that can be scheduled, or {@code null}. */
	CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter);

	/** Returns whether there is a scheduled node. */
	boolean hasScheduledNodes();

	/** Returns the node with the given branch and adjusted timestamp, or {@code null}. */
	ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp);

	/** Returns the latest revision of the branch with an original timestamp not after the given one. */
	Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp);

	/** Sets the time of the last expansion. */
	void setLastExpanded(long expansionTimestamp);

	/** Resets the time of the last expansion, so that the tree counts as not recently expanded. */
	void resetLastExpandedTimestamp();

	/** Returns whether the tree was expanded recently. */
	boolean wasRecentlyExpanded();
}
