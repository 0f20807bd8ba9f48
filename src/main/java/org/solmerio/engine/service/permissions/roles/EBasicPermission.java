package org.solmerio.engine.service.permissions.roles;

/**
 * Permissions on single instances (e.g. a user, group or dashboard) of an
 * {@link EBasicPermissionScope}.
 */
public enum EBasicPermission {

	/** Grants access to view the instance. */
	VIEW("View"),

	/** Grants access to edit the instance. */
	EDIT("Edit"),

	/** Grants access to delete the instance. */
	DELETE("Delete"),

	/** Grants access to edit the role assignments of the instance. */
	EDIT_ROLES("Edit roles");

	/** The readable name of the permission. */
	public final String readableName;

	/** Constructor. */
	private EBasicPermission(String readableName) {
		this.readableName = readableName;
	}
}
