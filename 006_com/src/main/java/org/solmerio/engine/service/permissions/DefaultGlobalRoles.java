/*
 * Predefined global roles: an instance admin holding every global permission, plus project creator
 * and user manager roles with fixed permission sets.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class DefaultGlobalRoles {

	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/**
	 * Built from EGlobalPermission.values(), so any permission added to that enum is granted to
	 * this role too.
	 */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole(
			INSTANCE_ADMIN_ROLE_NAME, "The instance admin has all global permissions.", false, CollectionUtils.asHashSet(EGlobalPermission.values()));

	/**
	 * Both this role and USER_MANAGER also grant CREATE_SUPPORT_REQUEST.
	 */
	public static final GlobalRole PROJECT_CREATOR = new GlobalRole(
			"Project Creator", "The project creator role allows creating new projects, analysis profiles, "
					+ "metric threshold configurations and quality reports.",
			EGlobalPermission.CREATE_PROJECTS, EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS, EGlobalPermission.CREATE_SUPPORT_REQUEST, EGlobalPermission.CREATE_QUALITY_REPORTS);

	public static final GlobalRole USER_MANAGER = new GlobalRole(
			"User Manager", "The user manager allows creating users and groups.", EGlobalPermission.CREATE_USERS,
			EGlobalPermission.CREATE_GROUPS, EGlobalPermission.CREATE_SUPPORT_REQUEST);

	/**
	 * Holds the two roles other than INSTANCE_ADMIN; INSTANCE_ADMIN is not in this array.
	 */
	public static final GlobalRole[] CHANGEABLE_GLOBAL_ROLES = new GlobalRole[]{PROJECT_CREATOR, USER_MANAGER};

}
