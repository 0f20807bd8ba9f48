package org.solmerio.engine.index.repository.committree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A node (commit) of a {@link CommitTree}. Besides revision, original timestamp and parents it holds the processing
 * state and the adjusted timestamp under which the commit is analyzed. The adjusted timestamp is later than the
 * adjusted timestamps of all parents (and of an injected parent) and unique on the branch.
 */
public class CommitTreeNode implements ICommitTreeNode {

	/** The revision. */
	private final CommitTreeRevision revision;

	/** The timestamp given by the repository. */
	private final long originalTimestamp;

	/** The adjusted timestamp; empty until the commit is scheduled or announced. */
	private OptionalLong adjustedTimestamp = OptionalLong.empty();

	/** The parent nodes; the first is the first parent. */
	private final List<CommitTreeNode> parents = new ArrayList<>();

	/** A parent commit outside of the tree (e.g. of another repository); may be {@code null}. */
	private CommitDescriptor injectedParent;

	/** The processing state. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/** The tree containing this node; set by {@link #adopt(CommitTree)}. */
	private CommitTree tree;

	/** Creates an unprocessed node without parents. */
	public CommitTreeNode(CommitTreeRevision revision, long originalTimestamp) {
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
	}

	/** Makes the given tree the owner of this node; the tree is informed about adjusted timestamps. */
	/* package */void adopt(CommitTree tree) {
		this.tree = tree;
		if (adjustedTimestamp.isPresent()) {
			tree.updateAdjustment(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/** Returns the name of the branch of the revision. */
	public String getBranchName() {
		return revision.getBranchName();
	}

	/** {@inheritDoc} */
	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public OptionalLong getAdjustedTimestamp() {
		return adjustedTimestamp;
	}

	/** Sets the adjusted timestamp and updates the lookup of the owning tree. */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		this.adjustedTimestamp = OptionalLong.of(adjustedTimestamp);
		if (tree != null) {
			tree.updateAdjustment(this);
		}
	}

	/**
	 * Returns the commit (branch and adjusted timestamp) under which this node is analyzed. If the node (or one of its
	 * ancestors) has no adjusted timestamp yet, it is determined (see class comment) and set, ancestors first.
	 */
	public CommitDescriptor getAdjustedCommitDescriptor() {
		if (!adjustedTimestamp.isPresent()) {
			adjustAncestorsAndSelf();
		}
		return new CommitDescriptor(getBranchName(), adjustedTimestamp.getAsLong());
	}

	/**
	 * Sets the adjusted timestamps of this node and all its ancestors without one, parents before children. This is
	 * iterative, as the chain of unadjusted ancestors may be long.
	 */
	private void adjustAncestorsAndSelf() {
		Deque<CommitTreeNode> stack = new ArrayDeque<>();
		Set<CommitTreeNode> expanded = new HashSet<>();
		stack.push(this);
		while (!stack.isEmpty()) {
			CommitTreeNode node = stack.peek();
			if (node.adjustedTimestamp.isPresent()) {
				stack.pop();
				continue;
			}
			if (expanded.add(node)) {
				for (CommitTreeNode parent : node.parents) {
					if (!parent.adjustedTimestamp.isPresent() && !expanded.contains(parent)) {
						stack.push(parent);
					}
				}
			} else {
				stack.pop();
				node.setAdjustedTimestamp(node.computeAdjustedTimestamp());
			}
		}
	}

	/**
	 * Computes an adjusted timestamp that is after all parents (whose adjusted timestamps are set, if possible) and
	 * not yet used on the branch.
	 */
	private long computeAdjustedTimestamp() {
		long timestamp = originalTimestamp;
		for (CommitTreeNode parent : parents) {
			long parentTimestamp = parent.adjustedTimestamp.orElse(parent.originalTimestamp);
			timestamp = Math.max(timestamp, parentTimestamp + 1);
		}
		if (injectedParent != null) {
			timestamp = Math.max(timestamp, injectedParent.getTimestamp() + 1);
		}
		if (tree != null) {
			ICommitTreeNode existing = tree.getNodeByBranchAndAdjustedTimestamp(getBranchName(), timestamp);
			while (existing != null && existing != this) {
				timestamp++;
				existing = tree.getNodeByBranchAndAdjustedTimestamp(getBranchName(), timestamp);
			}
		}
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/** Sets the processing state. */
	public void setState(ECommitTreeNodeState state) {
		this.state = state;
	}

	/** Adds a parent (after the existing ones). */
	public void addParent(CommitTreeNode parent) {
		parents.add(parent);
	}

	/** Returns the parent nodes. */
	public List<CommitTreeNode> getParents() {
		return new ArrayList<>(parents);
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		List<CommitTreeRevision> result = new ArrayList<>();
		for (CommitTreeNode parent : parents) {
			result.add(parent.getRevision());
		}
		return result;
	}

	/** Sets the parent commit outside of the tree. */
	public void setInjectedParent(CommitDescriptor injectedParent) {
		this.injectedParent = injectedParent;
	}

	/** Returns the parent commit outside of the tree, or {@code null}. */
	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	/**
	 * Returns whether the node can be scheduled: it passes the filter and no parent that passes the filter still waits
	 * for being scheduled.
	 */
	public boolean isSchedulable(Predicate<CommitTreeNode> isSchedulableFilter) {
		if (!isSchedulableFilter.test(this)) {
			return false;
		}
		for (CommitTreeNode parent : parents) {
			if (ECommitTreeNodeState.isUnScheduledState(parent.getState()) && isSchedulableFilter.test(parent)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the node will be scheduled later (once its parents are scheduled) and can thus be announced to
	 * the scheduler: it passes the filter.
	 */
	public boolean isPreAnnounceable(Predicate<CommitTreeNode> isSchedulableFilter) {
		return isSchedulableFilter.test(this);
	}

	/** {@inheritDoc} */
	@Override
	public List<ICommitTreeNode> getNonEmptyParents(ILogger logger) {
		Set<ICommitTreeNode> result = new LinkedHashSet<>();
		Set<CommitTreeNode> visited = new HashSet<>();
		List<CommitTreeNode> toVisit = new ArrayList<>(parents);
		while (!toVisit.isEmpty()) {
			CommitTreeNode parent = toVisit.remove(0);
			if (!visited.add(parent)) {
				continue;
			}
			if (parent.getState() == ECommitTreeNodeState.EMPTY) {
				logger.debug("Skipping empty parent " + parent.getRevision() + " of " + revision);
				toVisit.addAll(parent.parents);
			} else {
				result.add(parent);
			}
		}
		return new ArrayList<>(result);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return revision + " (" + originalTimestamp + ", " + state + ")";
	}
}
