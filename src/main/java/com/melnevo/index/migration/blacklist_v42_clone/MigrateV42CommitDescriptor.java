package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;
import java.util.Objects;

/**
 * Mirrors the layout of a commit descriptor as stored before storage version 42, so that stored entities with renamed
 * classes can be deserialized: a commit is identified by its branch name and timestamp.
 */
public class MigrateV42CommitDescriptor implements Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** The name of the branch. Field name and type must match the stored data. */
	private final String branchName;

	/** The timestamp of the commit. Field name and type must match the stored data. */
	private final long timestamp;

	/** Constructor. */
	public MigrateV42CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the name of the branch. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Two descriptors are equal if branch and timestamp are equal, regardless of parents. */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MigrateV42CommitDescriptor)) {
			return false;
		}
		MigrateV42CommitDescriptor descriptor = (MigrateV42CommitDescriptor) other;
		return timestamp == descriptor.timestamp && Objects.equals(branchName, descriptor.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return branchName + ":" + timestamp;
	}
}
