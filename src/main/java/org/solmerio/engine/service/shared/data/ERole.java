package org.solmerio.engine.service.shared.data;

/** The roles of user groups in the legacy permission model. */
public enum ERole {

	/** Members may administer the server: the role grants all permissions. */
	ADMIN(EPermission.values()),

	/** Members are regular users: the role grants viewing projects. */
	USER(EPermission.VIEW);

	/** The permissions the role grants. */
	private final EPermission[] permissions;

	/** Constructor. */
	private ERole(EPermission... permissions) {
		this.permissions = permissions;
	}

	/** Returns the permissions the role grants. */
	public EPermission[] getPermissions() {
		return permissions.clone();
	}
}
