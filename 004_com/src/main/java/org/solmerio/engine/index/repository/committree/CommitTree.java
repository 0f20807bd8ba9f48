package org.solmerio.engine.index.repository.committree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A tree of {@link CommitTreeNode} instances containing all history entries for
 * a repository. Nodes can be found by their revision and by their adjusted
 * commit descriptor.
 */
public class CommitTree implements IChangeRetrieverCommitTree, Serializable {

	/** Serialized version UID. */
	private static final long serialVersionUID = 1;

	/** The name of the default branch. */
	private String defaultBranchName;

	/** Contains a node for each known commit. */
	private Map<CommitTreeRevision, CommitTreeNode> nodes = new HashMap<>();

	/** All branches with at least one commit have an entry here with the head revision. */
	private Map<String, String> latestContainedRevisionByBranch = new HashMap<>();

	/** Map used to find nodes by their adjusted timestamp. */
	private Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit = new HashMap<>();

	/** The (context specific) time stamp when the tree was last expanded. */
	private long lastExpandedTimestampInMs = 0L;

	/** Index that manages this commit tree */
	private CommitTreeIndex commitTreeIndex;

	/** Initialize a new commit tree. */
	/* package */CommitTree(CommitTreeIndex commitTreeIndex) {
		// The method ensures that the same initialization code is used as for the de-serialization.
		initAfterDeserialization(commitTreeIndex);
	}

	/** 
	 * Helper method to properly initialize the commit tree after deserialization.
	 * 
	 * A new commit tree is always initialized accordingly, so that the method is called during
	 * commit tree creation and on deserialization.
	 */
	/* package */void initAfterDeserialization(CommitTreeIndex commitTreeIndex) {
		this.commitTreeIndex = commitTreeIndex;
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		// A revision mapped to null counts as absent.
		return nodes.get(revision) != null;
	}

	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	@Override
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}
	
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws RepositoryNeedsRollbackException {
		// First try to find the node by adjusted commit descriptor.
		CommitTreeNode node = nodesByAdjustedCommit.get(commit);

		// If and only if we found a node in scheduled state, we return it.
		if (node != null && node.getState() == ECommitTreeNodeState.SCHEDULED) {
			return node;
		}

		if (node == null) {
			logger.error("Did not find scheduled revision for commit " + commit + " and also no dangling node!");
		} else {
			logger.error("Did not find scheduled revision for commit " + commit + ", but found node in state "
					+ node.getState());
		}

		// We could not find the node! This means there is an internal data inconsistency
		// and we need to roll back.
		Map<String, Long> rollbackTo = new HashMap<>();
		// Example: a commit at timestamp 1000 rolls the branch back to 999. Rollback deletes nodes
		// whose adjusted timestamp is greater than the limit, so the commit itself is removed.
		rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);
		throw new RepositoryNeedsRollbackException("Rolling back before " + commit, rollbackTo);
	}

	@Override
	public CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter) {
		// Depends on the unspecified iteration order of the HashMap
		for (CommitTreeNode node : nodes.values()) {
			if (node.getState() == ECommitTreeNodeState.UNPROCESSED && node.isSchedulable(isSchedulableFilter)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public boolean hasScheduledNodes() {
		return this.nodes.values().stream()
				.anyMatch(node -> node.getState() == ECommitTreeNodeState.SCHEDULED);
	}

	@Override
	public boolean hasSchedulableNodes(Predicate<CommitTreeNode> isSchedulableFilter) {
		return getNextSchedulableNode(isSchedulableFilter) != null;
	}

	@Override
	public void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier,
			List<CommitDescriptor> schedulableCommits, List<CommitDescriptor> schedulingAnnouncements) {
		for (CommitTreeNode node : nodes.values()) {
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED) {
				continue;
			}

			if (node.isSchedulable(isSchedulableFilter)) {
				// With a null result list, schedulable nodes are skipped entirely. They keep
				// UNPROCESSED and are not announced, because announcing is the else branch.
				if (schedulableCommits != null) {
					// The state is set before the modifier runs, so the node stays SCHEDULED even
					// if the modifier throws.
					node.setState(ECommitTreeNodeState.SCHEDULED);
					schedulableCommits.add(schedulingCommitModifier.apply(node.getAdjustedCommitDescriptor()));
				}
			} else if (node.isPreAnnounceable(isSchedulableFilter)) {
				schedulingAnnouncements.add(schedulingCommitModifier.apply(node.getAdjustedCommitDescriptor()));
			}
		}
	}

	/**
	 * Stores the commit tree represented by this object in the repository index.
	 */
	@Override
	public void persist() throws StorageException {
		commitTreeIndex.storeTree(this);
	}

	/** Returns all branch names know to this tree. */
	public Set<String> getKnownBranchNames() {
		return new HashSet<>(CollectionUtils.map(nodes.values(), CommitTreeNode::getBranchName));
	}

	/** Returns all nodes currently contained in this tree. */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return new ArrayList<>(nodes.values());
	}

	/** 
	 * Used for {@link BranchRenamingCommitTreeFacade}. For {@link CommitTree} the raw nodes are the nodes.
	 */
	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return getAllNodes();
	}

	/**
	 * Adds a node to this tree. Inconsistencies are reported to the error handler.
	 * 
	 * @param revision
	 *            The node's revision
	 * @param timestamp
	 *            The node's timestamp
	 * @param parentRevisions
	 *            The various parent nodes
	 * @param errorHandler 
	 * 			  A handler to handle errors. The handler may throw an exception.
	 * @param injectedParent
	 *            Parent that is injected into the node, may be null.
	 */
	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {
		// If the handler does not throw, the new node replaces the existing one further down.
		if (nodes.containsKey(revision)) {
			errorHandler.accept("Adding node already added: " + revision);
		}
		CommitTreeNode node = new CommitTreeNode(revision, timestamp);
		for (CommitTreeRevision parentRevision : parentRevisions) {
			CommitTreeNode parent = nodes.get(parentRevision);
			// An unknown parent is reported and left out. The node is still added with its
			// remaining parents.
			if (parent == null) {
				errorHandler.accept("Passed in unknown parent revision " + parentRevision);
				continue;
			}
			node.addParent(parent);
		}
		if (injectedParent != null) {
			node.setInjectedParent(injectedParent);
		}
		node.adopt(this);

		CommitTreeRevision nodeRevision = node.getRevision();
		nodes.put(nodeRevision, node);
		String branchName = nodeRevision.getBranchName();
		String latestRevision = latestContainedRevisionByBranch.get(branchName);
		
		// The first node of a branch has no latest revision and is never checked.
		if (latestRevision != null && !node.getParentRevisions().contains(new CommitTreeRevision(latestRevision, branchName))) {
			// The new node must reference the latest known revision of its branch as one of its parents,
			// otherwise the branch is forked.
			CommitTreeRevision latest = new CommitTreeRevision(latestRevision, branchName);
			String message = buildBranchConsistencyWarningMessage(node, latest);
			errorHandler.accept(message);
		}
		// The new node becomes the branch head even when a consistency error was reported and the
		// handler did not throw.
		latestContainedRevisionByBranch.put(branchName, nodeRevision.getRevision());
	}
	
	/** Builds the warning message for added nodes which breaks the consistency of a branch. */
	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node, CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision "
				+ latestRevision + " but does only reference " + node.getParentRevisions() + "!";
		
	}

	/** get latest node for branch */
	private CommitTreeNode resolveLatestNodeForBranch(String branchName) {
		String revision = latestContainedRevisionByBranch.get(branchName);
		if (revision == null) {
			return null;
		}
		return nodes.get(new CommitTreeRevision(revision, branchName));
	}

	/**
	 * Returns the node with the given branch and adjusted (effective)
	 * timestamp or null if there is none.
	 */
	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		// Nodes without an adjusted timestamp are not in this map and cannot be found here.
		return nodesByAdjustedCommit.get(new CommitDescriptor(branchName, timestamp));
	}

	/**
	 * Updates the lookup by adjusted commit descriptor for the given node.
	 */
	/* package */void updateAdjustment(CommitTreeNode node) {
		nodesByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node);
	}

	/** Retrieves a node given its revision */
	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		return nodes.get(commitTreeRevision);
	}

	/** Returns the most recent revision for the respective branch */
	@Override
	public UnmodifiableMap<String, String> getLatestContainedRevisionByBranch() {
		return CollectionUtils.asUnmodifiable(latestContainedRevisionByBranch);
	}

	/** Returns the most recent revision contained in the given branch, or empty if the branch is not known. */
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return Optional.ofNullable(latestContainedRevisionByBranch.get(branchName));
	}

	/**
	 * Performs a rollback for the commit tree by deleting all nodes in the
	 * given branches that had a timestamp after the given one.
	 * 
	 * @param timestampByBranch
	 *            mapping from branch names for which a rollback needs to be
	 *            performed to the timestamp up to which the branch needs to
	 *            be cut.
	 */
	/* package */void performRollback(Map<String, Long> timestampByBranch) {
		if (timestampByBranch.isEmpty()) {
			return;
		}

		String rollbackBranchName = CollectionUtils.getAny(timestampByBranch.keySet());
		// A rollback of a single precommit branch drops the whole branch, whatever the timestamp.
		if (timestampByBranch.size() == 1 && PreCommitUtils.isPrecommitBranch(rollbackBranchName)) {
			applyPrecommitRollback(rollbackBranchName);
			return;
		}

		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();

		for (CommitTreeNode node : nodes.values()) {
			String branchName = node.getRevision().getBranchName();
			Long deletionTimestamp = timestampByBranch.get(branchName);

			if (containedInRollbackDeletion(node, deletionTimestamp, deletedRevisions)) {
				deletedRevisions.add(node.getRevision());
			}
		}

		// Deletions are collected first and removed afterwards, so the map is not changed while it
		// is being iterated.
		nodes.keySet().removeAll(deletedRevisions);

		// Resetting to 0 makes wasRecentlyExpanded() return false after a rollback.
		lastExpandedTimestampInMs = 0L;

		// The adjusted-commit lookup and the branch heads are recomputed from the remaining nodes
		// only.
		rebuildDerivedDataStructures();
	}

	/** Applies a rollback on a precommit branch. */
	private void applyPrecommitRollback(String rollbackBranchName) {
		nodes.keySet().removeIf(revision -> revision.getBranchName().equals(rollbackBranchName));
		latestContainedRevisionByBranch.remove(rollbackBranchName);
		nodesByAdjustedCommit.keySet().removeIf(commit -> commit.getBranchName().equals(rollbackBranchName));
	}

	/**
	 * Returns true if the node needs to be deleted, i.e. it has no adjusted timestamp or its adjusted
	 * timestamp is after the given deletion timestamp. Asserts that a kept node has no deleted parents.
	 */
	private static boolean containedInRollbackDeletion(CommitTreeNode node, Long deletionTimestamp,
			Set<CommitTreeRevision> deletedRevisions) {
		// A node without an adjusted timestamp is deleted even when its branch is not being rolled
		// back.
		if (!node.getAdjustedTimestamp().isPresent()) {
			return true;
		}

		// A null limit means the branch is not rolled back. The comparison is strict, so a node
		// exactly at the limit is kept.
		if (deletionTimestamp != null && node.getAdjustedTimestamp().getAsLong() > deletionTimestamp) {
			return true;
		}

		// Only parents already collected in this pass are checked, since nodes are visited in map
		// order.
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CCSMAssert.isFalse(deletedRevisions.contains(parentRevision),
					"Non-deleted node is not expected to have deleted parents!");
		}

		return false;
	}

	/**
	 * Resolves for a given branch the latest commit before a given UNIX
	 * timestamp (e.g. needed for 'branch@timestamp').
	 */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			return Optional.empty();
		}

		// Optimization for common case
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			return Optional.of(latestNode.getRevision().getRevision());
		}

		// Quite expensive
		return getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(branchName)
						&& node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/** Returns true if the tree has a scheduled node with the given (adjusted) commit descriptor */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		CommitTreeNode node = nodesByAdjustedCommit.get(adjustedCommit);
		return node != null && node.getState() == ECommitTreeNodeState.SCHEDULED;
	}

	/** Serializes this tree. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The following logic handles the identity and state of CommitTreeNodes
		// differently than the default Java logic.

		// store default branch
		out.writeBoolean(defaultBranchName != null);
		// A boolean flag precedes the name, so a null default branch round-trips as null.
		if (defaultBranchName != null) {
			out.writeUTF(defaultBranchName);
		}

		// Branch names are written once as a table, and each node stores only the index into it.
		Map<String, Integer> branchToIndex = writeBranchNames(out);

		List<CommitTreeNode> allNodes = new ArrayList<>(nodes.values());
		Map<CommitTreeRevision, Integer> revisionToIndex = new HashMap<>();

		// Write node info
		out.writeInt(allNodes.size());
		for (int i = 0; i < allNodes.size(); i++) {
			CommitTreeNode node = allNodes.get(i);
			revisionToIndex.put(node.getRevision(), i);

			out.writeInt(branchToIndex.get(node.getRevision().getBranchName()));
			out.writeUTF(node.getRevision().getRevision());
			// The state is stored as its enum ordinal, so reordering ECommitTreeNodeState changes
			// the meaning of stored trees.
			out.writeByte(node.getState().ordinal());
			out.writeLong(node.getOriginalTimestamp());
			// -1 marks an absent adjusted timestamp, so a real adjusted timestamp of -1 would read
			// back as absent.
			out.writeLong(node.getAdjustedTimestamp().orElse(-1));
			out.writeObject(node.getInjectedParent());
		}

		// Write parent info
		for (CommitTreeNode node : allNodes) {
			out.writeInt(node.getParentRevisions().size());
			for (CommitTreeNode parent : node.getParents()) {
				out.writeInt(revisionToIndex.get(parent.getRevision()));
			}
		}

		// Write last expanded timestamp.
		out.writeLong(lastExpandedTimestampInMs);
	}

	/** Writes the information about all branches as flat list. */
	private Map<String, Integer> writeBranchNames(ObjectOutputStream out) throws IOException {
		List<String> branchNames = nodes.values().stream()
				.map(node -> node.getRevision().getBranchName())
				.distinct()
				.collect(Collectors.toList());
		Map<String, Integer> branchToIndex = new HashMap<>();
		for (int i = 0; i < branchNames.size(); i++) {
			branchToIndex.put(branchNames.get(i), i);
		}
		out.writeInt(branchNames.size());
		for (String branchName : branchNames) {
			out.writeUTF(branchName);
		}
		return branchToIndex;
	}

	/** De-serializes this tree. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restore default branch property
		if (in.readBoolean()) {
			defaultBranchName = in.readUTF();
		}

		// Restore branch names
		List<String> branchNames = new ArrayList<>();
		int branchCount = in.readInt();
		for (int i = 0; i < branchCount; i++) {
			branchNames.add(in.readUTF());
		}

		// Init lookup by adjusted commit
		nodesByAdjustedCommit = new HashMap<>();

		// Read node infos
		List<CommitTreeNode> allNodes = new ArrayList<>();
		int nodeCount = in.readInt();
		for (int i = 0; i < nodeCount; i++) {
			String branchName = branchNames.get(in.readInt());
			String revision = in.readUTF();
			ECommitTreeNodeState state = ECommitTreeNodeState.values()[in.readByte()];
			long originalTimestamp = in.readLong();
			long adjustedTimestamp = in.readLong();
			CommitDescriptor injectedParent = (CommitDescriptor) in.readObject();

			CommitTreeNode node = new CommitTreeNode(new CommitTreeRevision(revision, branchName),
					originalTimestamp);
			allNodes.add(node);
			node.adopt(this);
			// Only a value other than -1 is applied, which restores the empty adjusted timestamp
			// written as -1.
			if (adjustedTimestamp != -1) {
				node.setAdjustedTimestamp(adjustedTimestamp);
			}
			if (injectedParent != null) {
				node.setInjectedParent(injectedParent);
			}
			node.setState(state);
		}

		// Init node map
		nodes = new HashMap<>();

		// Read parent infos
		for (int i = 0; i < nodeCount; i++) {
			CommitTreeNode node = allNodes.get(i);

			int parentCount = in.readInt();
			for (int j = 0; j < parentCount; j++) {
				node.addParent(allNodes.get(in.readInt()));
			}

			// Nodes enter the map only after their parents are linked.
			nodes.put(node.getRevision(), node);
		}

		// Read last expanded timestamp.
		if (in.available() >= Long.BYTES) {
			lastExpandedTimestampInMs = in.readLong();
		}

		// Replaces the lookup and branch heads with values derived from the nodes read, since
		// neither is in the stream.
		rebuildDerivedDataStructures();
	}

	/** Rebuilds the derived data structures based on {@link #nodes}. */
	private void rebuildDerivedDataStructures() {
		nodesByAdjustedCommit = new HashMap<>();
		for (CommitTreeNode node : nodes.values()) {
			if (node.getAdjustedTimestamp().isPresent()) {
				nodesByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node);
			}
		}

		// The head of each branch is its node with the highest original timestamp. On ties the
		// node met first wins. This can differ from the last added node that addNode records.
		Map<String, CommitTreeNode> latestContainedNodeByBranch = nodes.values().stream()
				.collect(Collectors.toMap(CommitTreeNode::getBranchName, node -> node,
						(node1, node2) -> (node1.getOriginalTimestamp() < node2.getOriginalTimestamp()) ? node2
								: node1));
		latestContainedRevisionByBranch = new HashMap<>();
		latestContainedNodeByBranch.forEach((branch, node) -> {
			latestContainedRevisionByBranch.put(branch, node.getRevision().getRevision());

		});
	}

	@Override
	public void setLastExpanded(long expansionTimestamp) {
		lastExpandedTimestampInMs = expansionTimestamp;
	}

	@Override
	public void resetLastExpandedTimestamp() {
		lastExpandedTimestampInMs = 0L;
	}

	@Override
	public boolean wasRecentlyExpanded() {
		// Example: expanded at 1_000_000 ms, this is true up to 1_059_999 and false from 1_060_000
		// on.
		return System.currentTimeMillis() - lastExpandedTimestampInMs < 60L * 1000L;
	}

}
