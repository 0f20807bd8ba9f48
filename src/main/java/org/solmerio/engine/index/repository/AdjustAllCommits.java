package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adjusts the timestamps of all given commits, so that each commit is later than its parents and unique on its
 * branch (see {@link CommitTreeNode}), and records them in a {@link TimestampAdjustmentIndex}.
 */
public class AdjustAllCommits {

	/** Records the adjusted timestamps. */
	private final TimestampAdjustmentIndex adjustmentIndex;

	/** Constructor. */
	public AdjustAllCommits(TimestampAdjustmentIndex adjustmentIndex) {
		this.adjustmentIndex = adjustmentIndex;
	}

	/** Adjusts the timestamps of the nodes in the order of their original timestamps (parents always first). */
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		List<CommitTreeNode> sortedNodes = new ArrayList<>(nodes);
		sortedNodes.sort(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		for (CommitTreeNode node : sortedNodes) {
			adjustmentIndex.setAdjustedTimestamp(node.getRevision(), node.getAdjustedCommitDescriptor().getTimestamp());
		}
	}
}
