package com.melnevo.index.migration.permissions_v94;

import java.util.Set;

/**
 * Interface for a role to enable mutable and immutable implementations.
 */
public interface MigratedV94IRole<T> {

	/** Returns the human readable name of the role, e.g. "Instance Admin", or "Project-Admin". */
	String getReadableName();

	/** Returns the description of the role's semantics. */
	String getDescription();

	/** Returns the permissions of this role. */
	Set<T> getPermissions();

	/**
	 * Whether this role can be edited (or if its the fallback default role)
	 */
	boolean isMutable();
}
