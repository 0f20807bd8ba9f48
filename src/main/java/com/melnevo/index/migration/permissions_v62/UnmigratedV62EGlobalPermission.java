package com.melnevo.index.migration.permissions_v62;

/**
 * Global permissions that can be granted to users and groups, as stored before storage version 62.
 */
public enum UnmigratedV62EGlobalPermission {
	/** Access administrative services permission. */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),

	/** Admin dashboards permission. */
	ADMIN_DASHBOARDS("Admin Dashboards", "Allow viewing and editing all dashboards including admin dashboards."),

	/** Backup permission. */
	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	/** Create project permission. */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the "
					+ "project upon creation."),

	/** Create user permission. */
	CREATE_USERS("Create Users",
			"Allow creation of users. The creator has the owner role for the user " + "upon creation."),

	/** Create group permission. */
	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the " + "group upon creation."),

	/** Create analysis profile permission. */
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles", "Allow creation of analysis profiles. The creator has the "
			+ "owner role for the analysis profile upon creation."),

	/** Create metric threshold configurations permission. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations", "Allow creation of metric "
			+ "threshold configurations. The creator has the owner role for the metric threshold configuration "
			+ "upon creation."),

	/** Create tool accounts permission. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Credentials",
			"Allow creation of new external credentials for repository connectors, "
					+ "issue trackers etc.. The creator has the owner role for the account "
					+ "upon creation."),

	/** Edit external metrics schema permission. */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),

	/** Edit external findings schema permission. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema", "Allow editing external findings and "
			+ "finding groups."),

	/** Edit global notification settings permission. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	/** Edit server options permission. */
	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin " + "perspective."),
	/** Edit global roles permission. */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),

	/** Edit roles permission. */
	EDIT_ROLES("Edit Roles", "Allow editing the permissions of global- and project roles. Note that a role edit "
			+ "affects all role assignments of that role."),

	/** View system status permission. */
	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective."),;

	/** The readable name of the permission */
	public final String readableName;

	/** The description of the permission */
	public final String description;

	/** Constructor */
	private UnmigratedV62EGlobalPermission(String readableName, String description) {
		// The constant names are the contract. The migrator maps V62 permissions with
		// valueOf(name()), so every V62 name other than the ones replaced by hand must exist here.
		// Java serialization also stores enum constants by name, so renaming or removing a
		// constant makes stored roles that hold it unreadable. The order of constants doesn't
		// matter for either use. readableName and description are display text only and play no
		// part in matching. They can be reworded freely without affecting stored data or
		// migration.
		this.readableName = readableName;
		this.description = description;
	}
}
