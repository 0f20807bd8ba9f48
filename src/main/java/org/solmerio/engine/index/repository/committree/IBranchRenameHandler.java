package org.solmerio.engine.index.repository.committree;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Renames branches (from the names in the repository to the names used in the analysis) and back. The renaming of
 * commits and revisions is derived from the renaming of branch names.
 */
public interface IBranchRenameHandler {

	/** Returns the analysis name for the repository branch name. */
	String renameBranch(String branchName);

	/** Returns the repository branch name for the analysis name. */
	String unrenameBranch(String branchName);

	/** Returns the mapping from repository branch names to analysis names known so far, sorted. */
	PairList<String, String> getSortedMapping();

	/** Renames the branch of the commit ({@code null} stays {@code null}). */
	default CommitDescriptor renameBranch(CommitDescriptor commit) {
		if (commit == null) {
			return null;
		}
		return new CommitDescriptor(renameBranch(commit.getBranchName()), commit.getTimestamp());
	}

	/** Renames the branch of the revision. */
	default CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return new CommitTreeRevision(revision.getRevision(), renameBranch(revision.getBranchName()));
	}

	/** Unrenames the branch of the revision. */
	default CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return new CommitTreeRevision(revision.getRevision(), unrenameBranch(revision.getBranchName()));
	}

	/** Renames the branches of the revisions. */
	default List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		List<CommitTreeRevision> result = new ArrayList<>(revisions.size());
		for (CommitTreeRevision revision : revisions) {
			result.add(renameBranch(revision));
		}
		return result;
	}

	/** Unrenames the branches of the revisions. */
	default List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		List<CommitTreeRevision> result = new ArrayList<>(revisions.size());
		for (CommitTreeRevision revision : revisions) {
			result.add(unrenameBranch(revision));
		}
		return result;
	}
}
