package com.melnevo.index.migration.permissions_v94;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The default global roles. */
public class UnmigratedV94DefaultGlobalRoles {

	/** Human readable name of the instance admin role. */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/** The all permissions role with all global permissions. */
	public static final UnmigratedV94GlobalRole INSTANCE_ADMIN = new UnmigratedV94GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false,
			CollectionUtils.asHashSet(UnmigratedV94EGlobalPermission.values()));
}
