package com.melnevo.index.migration.permissions_v94;

import java.io.Serializable;
import java.util.Set;

/** Generic base class for role implementations (so they can be immutable). */
public abstract class UnmigratedV94RoleBase<T> implements UnmigratedV94IRole<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String readableName;

	private final String description;

	/**
	 * Kept by reference as passed, not copied.
	 */
	private final Set<T> permissions;

	/**
	 * Whether this role can be edited (or if its the fallback default role).
	 */
	private final boolean mutable;

	/**
	 * Roles created through this constructor are always mutable.
	 */
	protected UnmigratedV94RoleBase(String readableName, String description, Set<T> permissions) {
		this(readableName, description, true, permissions);
	}

	protected UnmigratedV94RoleBase(String readableName, String description, boolean mutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		this.permissions = permissions;
		this.mutable = mutable;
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

	/**
	 * Returns only the name. equals and hashCode are not overridden, so sets and equals compare
	 * role instances by identity.
	 */
	@Override
	public String toString() {
		return getReadableName();
	}
}
