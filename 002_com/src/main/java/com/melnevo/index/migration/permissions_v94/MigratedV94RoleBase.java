/*
 * Holds a role's name, description, permission set and mutable flag behind read-only getters. It
 * is Java-serializable so role objects can be written to a store, and the two shorter constructors
 * funnel into the four-argument one.
 */
package com.melnevo.index.migration.permissions_v94;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Generic base class for role implementations (so they can be immutable). */
public class MigratedV94RoleBase<T> implements MigratedV94IRole<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String readableName;

	private final String description;

	private final Set<T> permissions;

	/**
	 * Whether this role can be edited (or if its the fallback default role).
	 */
	private final boolean mutable;

	protected MigratedV94RoleBase(String readableName, String description, Set<T> permissions) {
		// A role built without an explicit flag defaults to mutable.
		this(readableName, description, true, permissions);
	}

	protected MigratedV94RoleBase(String readableName, String description, boolean mutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// Keeps the caller's set itself, so getPermissions returns that same reference.
		this.permissions = permissions;
		this.mutable = mutable;
	}

	protected MigratedV94RoleBase(String readableName, String description, T[] permissions) {
		// In the array form the permissions become a hash set, so repeated elements collapse.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Set<T> getPermissions() {
		return permissions;
	}

	@Override
	public boolean isMutable() {
		return mutable;
	}
}
