package com.melnevo.index.migration.blacklist_v42_clone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Commit descriptor that also knows its parent commits. */
public class MigrateV42ParentedCommitDescriptor extends MigrateV42CommitDescriptor {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** The parent commits */
	private final List<MigrateV42CommitDescriptor> parentCommits = new ArrayList<>();

	/** Constructor. */
	public MigrateV42ParentedCommitDescriptor(MigrateV42CommitDescriptor commitDescriptor, List<MigrateV42CommitDescriptor> parentCommits) {
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		// Parents are stored as plain descriptors rebuilt from branch and timestamp, so they never
		// carry their own parents. Later changes to the passed list do not affect this object.
		insertParentCommits(parentCommits);
	}

	/** Constructor. */
	public MigrateV42ParentedCommitDescriptor(MigrateV42CommitDescriptor commitDescriptor, MigrateV42CommitDescriptor... parentCommits) {
		this(commitDescriptor, Arrays.asList(parentCommits));
	}

	/** Adds plain copies of the given commits to the parent commits. */
	private void insertParentCommits(List<MigrateV42CommitDescriptor> parentCommits) {
		for (MigrateV42CommitDescriptor parentCommit : parentCommits) {
			this.parentCommits.add(new MigrateV42CommitDescriptor(parentCommit.getBranchName(), parentCommit.getTimestamp()));
		}
	}

	/** Constructor. */
	public MigrateV42ParentedCommitDescriptor(String branchName, long timestamp, MigrateV42CommitDescriptor... parentCommits) {
		super(branchName, timestamp);
		insertParentCommits(Arrays.asList(parentCommits));
	}

	/** Copy constructor. */
	public MigrateV42ParentedCommitDescriptor(MigrateV42ParentedCommitDescriptor commitDescriptor) {
		// Passes itself as the descriptor, of which only branch name and timestamp are read. Its
		// parent list is copied again, so the copy shares no list with the source.
		this(commitDescriptor, commitDescriptor.parentCommits);
	}

	/** See {@link #parentCommits}. */
	public UnmodifiableList<MigrateV42CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/**
	 * The first parent commit. Should only return <code>null</code> in case
	 * of a start commit.
	 */
	public MigrateV42CommitDescriptor getFirstParentCommit() {
		if (isStartCommit()) {
			return null;
		}
		// The first parent is the first element of the list given at construction; the given order
		// is kept.
		return parentCommits.get(0);
	}

	/**
	 * The other parent commits of this commit. If only the first parent commit
	 * exists, an empty list will be returned.
	 */
	public UnmodifiableList<MigrateV42CommitDescriptor> getOtherParentCommits() {
		if (isStartCommit()) {
			return CollectionUtils.asUnmodifiable(Collections.emptyList());
		}
		// For three parents this returns the second and third; for one parent it returns an empty
		// list.
		return CollectionUtils.asUnmodifiable(parentCommits.subList(1, parentCommits.size()));
	}

	/** Returns true for merge commits. */
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/** @return true for start commits. */
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}

	/** Like {@link Object#toString()} but with parents */
	public String toStringWithParents() {
		StringBuilder result = new StringBuilder();
		result.append(this);
		// Yields this commit's string followed by " parent:" and the parent for each parent, in
		// stored order.
		parentCommits.forEach(commit -> result.append(" parent:").append(commit));
		return result.toString();
	}
}
