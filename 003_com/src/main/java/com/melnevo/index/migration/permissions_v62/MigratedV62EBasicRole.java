package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** Basic role for entities that don't require any special permissions. */
public enum MigratedV62EBasicRole implements MigratedV62IRole<EBasicPermission> {

	/** Only has view permission. */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	/** Has view and edit permission. */
	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Has all permissions. */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	/** The readable name */
	private final String readableName;

	/** The permissions */
	private final EnumSet<EBasicPermission> permissions;

	/** Constructor */
	private MigratedV62EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
		// The EnumSet is stored as passed, not copied.
		this.readableName = readableName;
		this.permissions = permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		// Basic roles have no description
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Set<EBasicPermission> getPermissions() {
		// This returns the same mutable EnumSet every time, shared by all users of this constant.
		// Changing it changes the role everywhere.
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMutable() {
		// Basic roles can't be deleted or renamed.
		return false;
	}

}
