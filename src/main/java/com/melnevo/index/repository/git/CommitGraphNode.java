package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A node of the commit graph of a Git repository that is built to assign branch names to commits: a commit with its
 * parent and successor (child) nodes and the branch name assigned to it (<code>null</code> while unassigned). Nodes
 * are ordered by commit timestamp, then by name.
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

	/** The name (SHA id) of the commit. */
	private final String name;

	/** The parent nodes; the first parent comes first. */
	protected final List<CommitGraphNode> parents = new ArrayList<>();

	/** The successor (child) nodes. */
	protected final List<CommitGraphNode> successors = new ArrayList<>();

	/** The branch name assigned to the commit, or <code>null</code>. */
	protected String branchName;

	/** Constructor. */
	protected CommitGraphNode(String name) {
		this.name = name;
	}

	/** Returns the name (SHA id) of the commit. */
	public String getName() {
		return name;
	}

	/** Returns the commit timestamp in milliseconds. */
	public abstract long getCommitTimestamp();

	/** Returns the message of the commit. */
	public abstract String getCommitMessage();

	/** Returns the commit. */
	public abstract RevCommit getCommit();

	/** Returns the id of the commit. */
	public abstract AnyObjectId getCommitId();

	/**
	 * Links this node to the nodes of its parent commits (those contained in the given map) and takes over its branch
	 * name from the given map, if contained there. Parents that are already linked are not linked again.
	 */
	public abstract void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName);

	/** Links this node to its parents (as {@link #resolve(Map, Map)}) and sets the given branch name. */
	public void resolveAndSetBranch(Map<String, CommitGraphNode> nodesByName, String branchName) {
		Map<String, String> branchNamesByCommitName = new HashMap<>();
		branchNamesByCommitName.put(name, branchName);
		resolve(nodesByName, branchNamesByCommitName);
	}

	/** Returns the parent nodes; the first parent comes first. */
	public List<CommitGraphNode> getParents() {
		return Collections.unmodifiableList(parents);
	}

	/** Returns the first parent node, or <code>null</code> for a root node. */
	public CommitGraphNode getFirstParent() {
		if (parents.isEmpty()) {
			return null;
		}
		return parents.get(0);
	}

	/** Returns the successor (child) nodes. */
	public List<CommitGraphNode> getSuccessors() {
		return Collections.unmodifiableList(successors);
	}

	/** Returns the branch name assigned to the commit, or <code>null</code>. */
	public String getBranchName() {
		return branchName;
	}

	/** Sets the branch name of the commit. */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/** Returns whether a branch name is assigned to the commit. */
	public boolean hasBranchNameSet() {
		return branchName != null;
	}

	/** Returns whether the node is a head, i.e. has no successors. */
	public boolean isHead() {
		return successors.isEmpty();
	}

	/** Returns whether the node is a root, i.e. has no parents. */
	public boolean isRoot() {
		return parents.isEmpty();
	}

	/**
	 * Makes the given node the first parent of this node (moving it to the front if it already is a parent) and
	 * this node a successor of it.
	 */
	public void addAsFirstParent(CommitGraphNode parent) {
		parents.remove(parent);
		parents.add(0, parent);
		if (!parent.successors.contains(this)) {
			parent.successors.add(this);
		}
	}

	/** Removes the node from the graph, i.e. unlinks it from its parents and successors. */
	public void remove() {
		for (CommitGraphNode parent : parents) {
			parent.successors.remove(this);
		}
		for (CommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		parents.clear();
		successors.clear();
	}

	/**
	 * Returns the given nodes in topological order: every node comes after all of its parents that are among the
	 * given nodes. Nodes without order between them are sorted by their natural order.
	 */
	public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> nodes) {
		Set<CommitGraphNode> nodeSet = Collections.newSetFromMap(new IdentityHashMap<>());
		nodeSet.addAll(nodes);
		Map<CommitGraphNode, Integer> openParentCounts = new IdentityHashMap<>();
		List<CommitGraphNode> ready = new ArrayList<>();
		for (CommitGraphNode node : nodeSet) {
			int openParents = 0;
			for (CommitGraphNode parent : node.parents) {
				if (nodeSet.contains(parent)) {
					openParents++;
				}
			}
			openParentCounts.put(node, openParents);
			if (openParents == 0) {
				ready.add(node);
			}
		}
		Collections.sort(ready);

		List<CommitGraphNode> result = new ArrayList<>(nodeSet.size());
		PriorityQueue<CommitGraphNode> queue = new PriorityQueue<>(ready);
		while (!queue.isEmpty()) {
			CommitGraphNode node = queue.poll();
			result.add(node);
			List<CommitGraphNode> newlyReady = new ArrayList<>();
			for (CommitGraphNode successor : node.successors) {
				Integer openParents = openParentCounts.get(successor);
				if (openParents == null) {
					continue;
				}
				openParentCounts.put(successor, openParents - 1);
				if (openParents - 1 == 0) {
					newlyReady.add(successor);
				}
			}
			Collections.sort(newlyReady);
			queue.addAll(newlyReady);
		}
		return result;
	}

	/** Orders by commit timestamp, then by name. */
	@Override
	public int compareTo(CommitGraphNode other) {
		int result = Long.compare(getCommitTimestamp(), other.getCommitTimestamp());
		if (result != 0) {
			return result;
		}
		return name.compareTo(other.name);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + "@" + branchName;
	}
}
