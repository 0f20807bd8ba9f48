package org.solmerio.engine.index.shared;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Base class for objects that are associated with a commit. Objects are ordered by the timestamp of the commit. */
public abstract class CommitAssociatedObjectBase implements Comparable<CommitAssociatedObjectBase>, Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The commit. */
	@JsonProperty("commit")
	protected CommitDescriptor commit;

	/** Creates the object for the given commit. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Replaces the commit (e.g. by the same commit with more information, such as its parents). */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Orders by the timestamp of the commit. */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		return Long.compare(getTimestamp(), other.getTimestamp());
	}

	/** Objects are equal if their commits are equal. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CommitAssociatedObjectBase)) {
			return false;
		}
		CommitDescriptor otherCommit = ((CommitAssociatedObjectBase) other).commit;
		return otherCommit != null && otherCommit.equals(commit);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return commit.hashCode();
	}
}
