package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/**
 * Interface for roles as stored before storage version 62.
 */
public interface UnmigratedV62IRole<T> {

	/** Returns the readable name. */
	String getReadableName();

	/** Returns the description. */
	String getDescription();

	/** Returns the set of permissions that this role grants. */
	Set<T> getPermissions();

	/** Returns whether this role is mutable on its own, i.e. if it can be deleted or renamed. */
	boolean isMutable();
}
