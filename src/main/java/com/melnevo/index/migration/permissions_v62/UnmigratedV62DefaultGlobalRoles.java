package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The default global roles, as stored before storage version 62. */
public class UnmigratedV62DefaultGlobalRoles {

	/** Human readable name of the instance admin role. */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/** The role with all global permissions. */
	public static final UnmigratedV62GlobalRole INSTANCE_ADMIN = new UnmigratedV62GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false,
			CollectionUtils.asHashSet(UnmigratedV62EGlobalPermission.values()));
}
