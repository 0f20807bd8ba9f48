package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Commit descriptor that also knows its parent commits. */
public class ParentedCommitDescriptor extends CommitDescriptor {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The parent commits, as plain descriptors; the first one is the first parent. */
	@JsonProperty("parentCommits")
	private final List<CommitDescriptor> parentCommits = new ArrayList<>();

	/**
	 * Creates a descriptor with branch and timestamp of the given commit and the given parents. Parents are stored as
	 * plain descriptors (without their own parents); later changes to the given list do not affect this object.
	 */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, List<? extends CommitDescriptor> parentCommits) {
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		for (CommitDescriptor parentCommit : parentCommits) {
			this.parentCommits.add(new CommitDescriptor(parentCommit));
		}
	}

	/** Returns the parent commits. */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/** Returns the first parent commit, or {@code null} for a start commit (without parents). */
	@JsonIgnore
	public CommitDescriptor getFirstParentCommit() {
		if (isStartCommit()) {
			return null;
		}
		return parentCommits.get(0);
	}

	/**
	 * Returns a plain commit descriptor on the same branch with a timestamp one less than this commit's, i.e. a
	 * commit directly before this one.
	 */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return new CommitDescriptor(getBranchName(), getTimestamp() - 1);
	}

	/** Returns the parent commits other than the first one (empty if there is at most one parent). */
	@JsonIgnore
	public UnmodifiableList<CommitDescriptor> getOtherParentCommits() {
		if (isStartCommit()) {
			return CollectionUtils.asUnmodifiable(Collections.<CommitDescriptor> emptyList());
		}
		return CollectionUtils.asUnmodifiable(parentCommits.subList(1, parentCommits.size()));
	}

	/** Returns whether this is a merge commit, i.e. has more than one parent. */
	@JsonIgnore
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/** Returns whether this is a start commit, i.e. has no parents. */
	@JsonIgnore
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}
}
