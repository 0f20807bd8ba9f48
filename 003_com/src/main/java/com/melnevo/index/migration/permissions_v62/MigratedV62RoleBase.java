/*
 * A serializable role holding a readable name, description, permission set and mutability flag,
 * all final and set only at construction. The array and Set-without-flag constructors both lead to
 * the full constructor with isMutable true, so only a caller passing false gets an immutable role.
 */
package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for roles.
 */
@ExportToJavaScript
public abstract class MigratedV62RoleBase<T> implements MigratedV62IRole<T>, Serializable {

	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	/** Human-readable name */
	private final String readableName;

	/** Description */
	private final String description;

	/** Set of permissions */
	@ExportAsType("!Array<string>")
	private final Set<T> permissions;

	/** Whether the role can be edited or deleted */
	private final boolean isMutable;

	/** Constructor */
	protected MigratedV62RoleBase(String readableName, String description, Set<T> permissions) {
		// Roles created without an explicit flag can be edited or deleted.
		this(readableName, description, true, permissions);
	}

	/** Constructor */
	protected MigratedV62RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// Keeps the caller's set reference; later changes to that set are visible through
		// getPermissions.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Constructor */
	protected MigratedV62RoleBase(String readableName, String description, T[] permissions) {
		// Builds a HashSet from the array via CollectionUtils.asHashSet, then reuses the Set path,
		// so the role is mutable.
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
		// Returns the stored set itself, so callers can modify the role's permissions through it.
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Printing a role shows only its readable name.
		return getReadableName();
	}

	@Override
	public boolean isMutable() {
		// The flag fixed at construction; no setter exists.
		return isMutable;
	}
}
