/*
 * Adapts a JGit RevCommit to the commit graph node, answering name, timestamp, message and id from
 * the commit and linking parents from the commit's own parent list.
 */
package com.melnevo.index.repository.git;

import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/** A {@link CommitGraphNode} for a commit read from a Git repository. */
public class GitCommitGraphNode extends CommitGraphNode {

	/** The commit. */
	private final RevCommit commit;

	/** Constructor. */
	public GitCommitGraphNode(RevCommit commit) {
		super(commit.getName());
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public long getCommitTimestamp() {
		return GitUtils.getCommitTimestamp(commit);
	}

	/** {@inheritDoc} */
	@Override
	public String getCommitMessage() {
		return commit.getFullMessage();
	}

	/** {@inheritDoc} */
	@Override
	public RevCommit getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public AnyObjectId getCommitId() {
		return commit.getId();
	}

	/** {@inheritDoc} */
	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		// Parents are visited in commit order, so the first parent ends up first in the list.
		for (RevCommit parentCommit : commit.getParents()) {
			CommitGraphNode parent = nodesByName.get(parentCommit.getName());
			// Parents absent from the map are skipped; the contains check lets resolve run
			// repeatedly without duplicating links in either direction.
			if (parent != null && !parents.contains(parent)) {
				parents.add(parent);
				parent.successors.add(this);
			}
		}
		// A branch name already set is kept unless the map has one for this commit.
		String knownBranchName = branchNamesByCommitName.get(getName());
		if (knownBranchName != null) {
			branchName = knownBranchName;
		}
	}
}
