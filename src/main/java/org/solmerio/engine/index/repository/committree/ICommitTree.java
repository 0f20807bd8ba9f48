package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A tree of the commits of a repository, as filled (expanded) by a repository connection. */
public interface ICommitTree {

	/** Returns the name of the default branch. */
	String getDefaultBranchName();

	/** Sets the name of the default branch. */
	void setDefaultBranchName(String defaultBranchName);

	/** Returns whether there is a node for the revision. */
	boolean nodeExists(CommitTreeRevision revision);

	/** Returns all nodes. */
	List<? extends ICommitTreeNode> getAllNodes();

	/**
	 * Adds a node for the revision with the given timestamp and parents (which must already be in the tree).
	 * Inconsistencies are reported to the error handler, which may throw. The injected parent may be {@code null}.
	 */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent);

	/** Adds a node like {@link #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor)} without injected parent. */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler) {
		addNode(revision, timestamp, parentRevisions, errorHandler, null);
	}

	/**
	 * Adds a node like {@link #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor)} without injected
	 * parent; inconsistencies are errors ({@link IllegalStateException}).
	 */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		addNode(revision, timestamp, parentRevisions, message -> {
			throw new IllegalStateException(message);
		}, null);
	}

	/** Returns the node of the revision, or {@code null}. */
	ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision);

	/** Returns the latest revision contained in the tree per branch name. */
	Map<String, String> getLatestContainedRevisionByBranch();

	/**
	 * Sets the names of the branches that currently exist in the repository. Trees that do not distinguish live
	 * branches from deleted ones ignore this.
	 */
	default void setLiveBranchNames(Set<String> liveBranchNames) {
		// live branches are not tracked by default
	}

	/** Returns whether the tree holds no node. */
	default boolean isEmpty() {
		return getAllNodes().isEmpty();
	}

	/** Returns whether an expansion was requested that must run even if the repository seems unchanged. */
	default boolean isForceExpansionPending() {
		return false;
	}

	/** Returns the names of all branches that a node of the tree belongs to. */
	default Set<String> getAllKnownBranchNames() {
		return getAllNodes().stream().map(node -> node.getRevision().getBranchName()).collect(Collectors.toSet());
	}

	/** Returns a readable dump of the tree: one node per line. */
	default String getCommitTreeDump() {
		return getAllNodes().stream().map(String::valueOf).collect(Collectors.joining("\n"));
	}
}
