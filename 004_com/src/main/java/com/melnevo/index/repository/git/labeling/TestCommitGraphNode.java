/*
 * Hand-built commit graph node whose message and timestamp are fixed at construction. Parent and
 * successor links come only from `addParent`, and the commit, commit id and resolve operations
 * throw, so these nodes are linked by hand rather than resolved from a repository.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class TestCommitGraphNode extends CommitGraphNode {

	private final String commitMessage;
	private final long commitTimestamp;
	/**
	 * Kept in step with the inherited `parents` list only through `addParent`.
	 */
	private final List<String> parentIds = new ArrayList<>();

	public TestCommitGraphNode(String name, String commitMessage, long commitTimestamp) {
		super(name);
		this.commitMessage = commitMessage;
		this.commitTimestamp = commitTimestamp;
	}

	@Override
	public long getCommitTimestamp() {
		return commitTimestamp;
	}

	@Override
	public String getCommitMessage() {
		return commitMessage;
	}

	/**
	 * Links both ways: this node gains the parent, and the parent gains this node as a successor.
	 * It returns `this` for chaining, so `c.addParent(a).addParent(b)` gives parents [a, b]. There
	 * is no duplicate check, so adding the same parent twice records it twice.
	 */
	public TestCommitGraphNode addParent(TestCommitGraphNode parent) {
		parents.add(parent);
		parentIds.add(parent.getName());
		parent.successors.add(this);
		return this;
	}

	@Override
	public RevCommit getCommit() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public AnyObjectId getCommitId() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String toString() {
		return "TestCommitGraphNode [name=" + getName() + ", commitMessage=" + commitMessage + ", commitTimestamp="
				+ commitTimestamp + ", branchName=" + branchName + ", parents="
				+ CollectionUtils.map(parents, parent -> parent.getName()) + ", successors="
				+ CollectionUtils.map(successors, successor -> successor.getName()) + "]";
	}

	/**
	 * Returns the internal list itself, so changes by a caller affect this node.
	 */
	public List<String> getParentIds() {
		return parentIds;
	}

}
