package org.solmerio.engine.service.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable enum representing the basic roles available. These roles are files and folder based and thus not for
 * projects.
 */
public enum EBasicRole implements IRole<EBasicPermission> {

	/** Can view everything in this folder. */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	/**
	 * Can view and edit everything in this folder.
	 */
	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/**
	 * Can view, edit and manage permissions to the folder and its subfolders.
	 */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	/** The readable name. */
	private final String readableName;

	/** The permissions of this role. */
	private final EnumSet<EBasicPermission> permissions;

	/** Constructor. */
	private EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
		// OWNER is built with allOf, so any permission added to EBasicPermission is granted to
		// OWNER automatically. VIEWER and EDITOR keep only the permissions listed for them.
		this.readableName = readableName;
		this.permissions = permissions;
	}

	@Override
	public String getReadableName() {
		return this.readableName;
	}

	@Override
	public String getDescription() {
		// Basic roles never carry a description, so callers of IRole must accept null here.
		return null;
	}

	@Override
	public Set<EBasicPermission> getPermissions() {
		return this.permissions;
	}

	@Override
	public String toString() {
		return this.readableName;
	}

	@Override
	public boolean isMutable() {
		// Always false, because the three basic roles are fixed, whereas RoleBase roles default to
		// mutable.
		return false;
	}
}
