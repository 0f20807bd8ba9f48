package com.melnevo.index.migration.permissions_v94;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The default project roles. */
public class UnmigratedV94DefaultProjectRoles {

	/** Human readable name of the project admin role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/** The all permissions role with all project permissions. */
	public static final UnmigratedV94ProjectRole PROJECT_ADMIN = new UnmigratedV94ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, CollectionUtils.asHashSet(UnmigratedV94EProjectPermission.values()));
}
