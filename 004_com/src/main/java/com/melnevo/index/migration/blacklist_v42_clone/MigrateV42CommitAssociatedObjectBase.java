package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/** Base class for objects that are associated with a commit. */
public abstract class MigrateV42CommitAssociatedObjectBase
		implements Comparable<MigrateV42CommitAssociatedObjectBase>, Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** Commit descriptor. */
	protected MigrateV42CommitDescriptor commit;

	/** Constructor */
	protected MigrateV42CommitAssociatedObjectBase(MigrateV42CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp of the corresponding commit */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the corresponding commit descriptor */
	public MigrateV42CommitDescriptor getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MigrateV42CommitAssociatedObjectBase o) {
		// Ordering uses only the commit timestamp, so objects of different commits with equal
		// timestamps compare as 0 although equals may be false.
		return Long.valueOf(getTimestamp()).compareTo(o.getTimestamp());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hash and equality depend only on the commit; a null commit makes hashCode throw.
		return commit.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (other instanceof MigrateV42CommitAssociatedObjectBase) {
			MigrateV42CommitAssociatedObjectBase otherObject = (MigrateV42CommitAssociatedObjectBase) other;
			// Any subclass instance with an equal commit is equal, whatever its other fields.
			return otherObject.commit != null && otherObject.commit.equals(commit);
		}

		return false;
	}
}
