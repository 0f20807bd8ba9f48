package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The default project roles, as stored from storage version 62 on. */
public class MigratedV62DefaultProjectRoles {

	/** Human readable name of the project admin role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/** The role with all project permissions. */
	public static final MigratedV62ProjectRole PROJECT_ADMIN = new MigratedV62ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, CollectionUtils.asHashSet(MigratedV62EProjectPermission.values()));
}
