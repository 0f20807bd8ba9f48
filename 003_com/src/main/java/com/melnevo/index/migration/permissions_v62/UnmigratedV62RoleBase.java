package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Base class for roles consisting of a name, a description and a set of permissions. */
@ExportToJavaScript
public abstract class UnmigratedV62RoleBase<T> implements UnmigratedV62IRole<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** the name of the role */
	private final String readableName;

	/** the description of the role */
	private final String description;

	/** the set of permissions assigned to the role. */
	@ExportAsType("!Array<string>")
	private final Set<T> permissions;

	/** Indicates whether the role is mutable, i.e. can be changed or deleted. */
	private final boolean isMutable;

	/**
	 * Creates a new role with the given properties and marks it mutable by default.
	 *
	 * @see #UnmigratedV62RoleBase(String, String, boolean, Set)
	 */
	protected UnmigratedV62RoleBase(String readableName, String description, Set<T> permissions) {
		// Defaults to mutable, so a fixed role that must not be changed or deleted has to use the
		// four-argument constructor.
		this(readableName, description, true, permissions);
	}

	/**
	 * Creates a new role with the given properties.
	 */
	protected UnmigratedV62RoleBase(String readableName, String description, boolean isMutable,
			Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is stored as given, not copied, and getPermissions returns this same instance,
		// so later changes to it by the caller show up in the role.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Convenience constructor. */
	protected UnmigratedV62RoleBase(String readableName, String description, T[] permissions) {
		// Duplicate entries in the array collapse into one element of the hash set.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public Set<T> getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Roles print as their readable name, so two roles with equal names print the same.
		return getReadableName();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMutable() {
		return isMutable;
	}
}
