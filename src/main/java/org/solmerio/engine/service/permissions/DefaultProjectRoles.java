package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The built-in project role definitions. */
public class DefaultProjectRoles {

	/** Readable name of the project admin role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/**
	 * The role with all project permissions. It is built from all
	 * {@link EProjectPermission} values and is not editable.
	 */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, CollectionUtils.asHashSet(EProjectPermission.values()));
}
