/*
 * Wraps another IChangeRetrieverCommitTree so callers can use original branch names while the
 * wrapped tree stores transformed ones. Branch names in incoming names, revisions, parent lists
 * and injected parents are renamed before delegating. Returned nodes and the latest-revision map
 * are mapped back through unrenameBranch. The constructor picks the rename handler once: a caching
 * handler seeded from the mapping stored in the CommitTreeIndex, or a no-op handler when the
 * transformation has no rules. Scheduling, expansion and raw-node calls pass through unchanged and
 * therefore carry the stored branch names.
 */
package org.solmerio.engine.index.repository.committree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Facade that renames branches as specified. This allows to aggregate branches
 * into a common branch, e.g. rename `branchA@3`/`branchB@3` to `branch@3`.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	/** Decorated {@link CommitTree}. */
	private final IChangeRetrieverCommitTree commitTree;

	/** Handler for renaming branches and building a sorted branch rename mapping. */
	private final IBranchRenameHandler branchRenameHandler;

	/** Decorated {@link CommitTreeIndex}. */
	private final CommitTreeIndex commitTreeIndex;

	/**
	 * Constructor to use when loading an already existing {@link CommitTree}.
	 */
	public BranchRenamingCommitTreeFacade(ILogger logger, StringTransformation branchTransformation,
			CommitTreeIndex commitTreeIndex) throws StorageException {
		// Loads the tree from the same index that later supplies and receives the persisted rename
		// mapping.
		this(commitTreeIndex.loadTree(), logger, branchTransformation, commitTreeIndex);
	}

	/**
	 * Constructor decorating the given commit tree.
	 */
	public BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree, ILogger logger,
			StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex)
			throws StorageException {
		this.commitTree = commitTree;
		this.commitTreeIndex = commitTreeIndex;
		// The stored mapping is read only when the transformation has rules. Otherwise a
		// NopBranchRenameHandler is used and the index's additional data is not touched here.
		if (branchTransformation.containsTransformations()) {
			PairList<String, String> sortedRenameMapping = loadSortedRenameMapping();
			branchRenameHandler = new CachingBranchRenameHandler(logger, branchTransformation,
					sortedRenameMapping);
		} else {
			branchRenameHandler = new NopBranchRenameHandler();
		}
	}

	/**
	 * Reads the mapping that persist stores under this class's simple name. No stored entry yields
	 * an empty list, so the handler starts without earlier mappings. The unchecked cast relies on
	 * that entry having been written by persist.
	 */
	private PairList<String, String> loadSortedRenameMapping() throws StorageException {
		@SuppressWarnings("unchecked")
		PairList<String, String> sortedRenameMapping = (PairList<String, String>) commitTreeIndex
				.getAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName());
		if (sortedRenameMapping == null) {
			return new PairList<>();
		}
		return sortedRenameMapping;
	}

	@Override
	public String getDefaultBranchName() {
		return commitTree.getDefaultBranchName();
	}

	@Override
	public void setDefaultBranchName(String defaultBranchName) {
		// Only the setter renames. getDefaultBranchName returns the wrapped tree's stored name as
		// is, so it may differ from the value passed in here.
		commitTree.setDefaultBranchName(renameBranch(defaultBranchName));
	}

	@Override
	public void persist() throws StorageException {
		// The tree is stored first. If that throws a StorageException, the rename mapping is not
		// stored either.
		commitTree.persist();

		// Store sorted rename mapping as additional data.
		PairList<String, String> sortedRenameMapping = branchRenameHandler.getSortedMapping();
		// Uses the same key that loadSortedRenameMapping reads, so mappings built up during this
		// run are available after the next load.
		commitTreeIndex.storeAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName(), sortedRenameMapping);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return commitTree.nodeExists(renameBranch(revision));
	}

	@Override
	public List<ICommitTreeNode> getAllNodes() {
		// Each node is wrapped so its revision and parent revisions report original branch names.
		return CollectionUtils.map(commitTree.getAllNodes(), node -> new BranchRenamingCommitTreeNode(node));
	}

	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		// Raw nodes are returned unwrapped and keep the stored (renamed) branch names.
		return commitTree.getAllRawNodes();
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {
		// The revision, every parent and the injected parent are all renamed. The wrapped tree
		// looks parents up by revision, so a parent left under its original name would be reported
		// as unknown to errorHandler.
		commitTree.addNode(renameBranch(revision), timestamp, renameBranch(parentRevisions), errorHandler,
				renameBranch(injectedParent));
	}

	@Override
	public Map<String, String> getLatestContainedRevisionByBranch() {
		var result = new HashMap<String, String>();
		// Builds a new mutable map with unrenamed branch keys; revision values are copied
		// unchanged.
		for (var entry : commitTree.getLatestContainedRevisionByBranch().entrySet()) {
			result.put(unrenameBranch(entry.getKey()), entry.getValue());
		}
		return result;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		// The branch is renamed so that the lookup hits the branch key the wrapped tree stored.
		return commitTree.resolveLatestRevisionBefore(renameBranch(branchName), timestamp);
	}

	private CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return branchRenameHandler.renameBranch(commitDescriptor);
	}

	/** Forwards to {@link #branchRenameHandler}. */
	public String renameBranch(String branchName) {
		return branchRenameHandler.renameBranch(branchName);
	}

	/** Forwards to {@link #branchRenameHandler}. */
	public String unrenameBranch(String branchName) {
		return branchRenameHandler.unrenameBranch(branchName);
	}

	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.renameBranch(revision);
	}

	/** Forwards to {@link #branchRenameHandler}. */
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.unrenameBranch(revision);
	}

	private List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.renameBranch(revisions);
	}

	private List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.unrenameBranch(revisions);
	}

	/** Decorate {@link CommitTreeNode} to rename branches in all methods. */
	private class BranchRenamingCommitTreeNode implements ICommitTreeNode {
		/** Decorated {@link ICommitTreeNode}. */
		private final ICommitTreeNode node;

		/**
		 * Holds the wrapped node; every branch-bearing result is translated on each call rather
		 * than cached.
		 */
		public BranchRenamingCommitTreeNode(ICommitTreeNode node) {
			this.node = node;
		}

		@Override
		public CommitTreeRevision getRevision() {
			return unrenameBranch(node.getRevision());
		}

		@Override
		public long getOriginalTimestamp() {
			return node.getOriginalTimestamp();
		}

		@Override
		public List<CommitTreeRevision> getParentRevisions() {
			return unrenameBranch(node.getParentRevisions());
		}

		@Override
		public List<ICommitTreeNode> getNonEmptyParents(ILogger logger) {
			// Parents are re-wrapped too, so walking the ancestry keeps returning original branch
			// names.
			return CollectionUtils.map(node.getNonEmptyParents(logger), node -> new BranchRenamingCommitTreeNode(node));
		}	

		@Override
		public OptionalLong getAdjustedTimestamp() {
			// Timestamps and state do not involve branch names and pass through unchanged.
			return node.getAdjustedTimestamp();
		}

		@Override
		public ECommitTreeNodeState getState() {
			return node.getState();
		}

		@Override
		public String toString() {
			return node.toString();
		}
	}

	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws RepositoryNeedsRollbackException {
		// The descriptor is not renamed. The caller must pass the adjusted descriptor with the
		// branch name as stored in the wrapped tree, such as one emitted by
		// extractAndUpdateSchedulableCommits.
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit, logger);
	}

	@Override
	public boolean hasSchedulableNodes(Predicate<CommitTreeNode> isSchedulableFilter) {
		return commitTree.hasSchedulableNodes(isSchedulableFilter);
	}

	@Override
	public void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier,
			List<CommitDescriptor> schedulableCommits, List<CommitDescriptor> schedulingAnnouncements) {
		// The descriptors added to both lists come from the wrapped tree and carry renamed branch
		// names.
		commitTree.extractAndUpdateSchedulableCommits(isSchedulableFilter, schedulingCommitModifier,
				schedulableCommits, schedulingAnnouncements);
	}

	@Override
	public CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter) {
		return commitTree.getNextSchedulableNode(isSchedulableFilter);
	}

	@Override
	public boolean hasScheduledNodes() {
		return commitTree.hasScheduledNodes();
	}

	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		// A missing node is returned as null instead of being wrapped, matching the wrapped tree's
		// contract.
		ICommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(renameBranch(branchName), timestamp);
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		// The revision is renamed to match the keys the wrapped tree stored in addNode. A found
		// node is wrapped so it reads back with the original branch.
		ICommitTreeNode node = commitTree.getNodeByRevision(renameBranch(commitTreeRevision));
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public void setLastExpanded(long expansionTimestamp) {
		// Expansion bookkeeping does not depend on branch names and is delegated directly.
		commitTree.setLastExpanded(expansionTimestamp);
	}

	@Override
	public void resetLastExpandedTimestamp() {
		commitTree.resetLastExpandedTimestamp();
	}

	@Override
	public boolean wasRecentlyExpanded() {
		return commitTree.wasRecentlyExpanded();
	}

}
