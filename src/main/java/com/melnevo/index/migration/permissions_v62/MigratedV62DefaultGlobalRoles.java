package com.melnevo.index.migration.permissions_v62;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The default global roles, as stored from storage version 62 on. */
public class MigratedV62DefaultGlobalRoles {

	/** Human readable name of the instance admin role. */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/** The role with all global permissions. */
	public static final MigratedV62GlobalRole INSTANCE_ADMIN = new MigratedV62GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false,
			CollectionUtils.asHashSet(MigratedV62EGlobalPermission.values()));
}
