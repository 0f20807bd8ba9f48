package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** Basic role for entities that don't require any special permissions, as stored before storage version 62. */
public enum UnmigratedV62EBasicRole implements UnmigratedV62IRole<EBasicPermission> {

	/** Only has view permission. */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	/** Has view and edit permission. */
	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Has all permissions. */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	/** The readable name. */
	private final String readableName;

	/** The permissions. */
	private final Set<EBasicPermission> permissions;

	/** Constructor. */
	UnmigratedV62EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
		this.readableName = readableName;
		this.permissions = permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Basic roles have no description. */
	@Override
	public String getDescription() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return readableName;
	}

	/** Basic roles can't be deleted or renamed. */
	@Override
	public boolean isMutable() {
		return false;
	}
}
