package com.melnevo.index.migration.permissions_v94;

/**
 * Permissions for global roles. A role may grant access to several permissions at once. If a permission is not granted,
 * a user having only this role is not allowed to perform the action described by the permission. A user may have
 * multiple roles which may grant access to the same permission.
 *
 * @see MigratedV94GlobalRole
 */
public enum MigratedV94EGlobalPermission {

	/** Grants access to admin services. */
	ACCESS_ADMINISTRATIVE_SERVICES,

	/** Grants access to admin dashboards, which means viewing, editing and importing them. */
	ADMIN_DASHBOARDS,

	/** Grants access to creating and restoring backups of the Melnevo installation. */
	BACKUP,

	/** Grants access to create new projects. */
	CREATE_PROJECTS,

	/** Grants access to create new users. */
	CREATE_USERS,

	/** Grants access to create new groups. */
	CREATE_GROUPS,

	/** Grants access to create new analysis profiles. */
	CREATE_ANALYSIS_PROFILES,

	/** Grants access to create new quality reports. */
	CREATE_QUALITY_REPORTS,

	/** Grants access to create new metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS,
	
	/** Grants access to create new external tool accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS,

	/**
	 * Grants to send the support assistant a support request on behalf of the
	 * current user.
	 */
	CREATE_SUPPORT_REQUEST,

	/** Grants access to change the external metric schemas for any project on the server. */
	EDIT_EXTERNAL_METRICS_SCHEMA,

	/** Grants access to change the external findings schemas for any project on the server. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA,

	/** Grants access to change global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS,

	/** Grants access to edit server options. */
	EDIT_SERVER_OPTIONS,

	/** Grants access to edit global roles. */
	EDIT_GLOBAL_ROLES,

	/** Grants access to edit ALL other roles. */
	EDIT_ROLES,

	/** Grants access to view system status. */
	VIEW_SYSTEM_STATUS

}
