package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The default project roles, as stored before storage version 62. */
public class UnmigratedV62DefaultProjectRoles {

	/** Human readable name of the project admin role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/** The role with all project permissions. */
	public static final UnmigratedV62ProjectRole PROJECT_ADMIN = new UnmigratedV62ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, CollectionUtils.asHashSet(UnmigratedV62EProjectPermission.values()));
}
