package org.solmerio.engine.service.permissions.roles;

/**
 * Permissions that are granted by global roles. A user may have multiple roles
 * which may grant the same permission.
 */
public enum EGlobalPermission {

	/** Grants access to admin services. */
	ACCESS_ADMINISTRATIVE_SERVICES,

	/** Grants access to admin dashboards, which means viewing, editing and importing them. */
	ADMIN_DASHBOARDS,

	/** Grants access to creating and restoring backups. */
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

	/** Grants to send a support request on behalf of the current user. */
	CREATE_SUPPORT_REQUEST,

	/** Grants access to change the external metric schemas. */
	EDIT_EXTERNAL_METRICS_SCHEMA,

	/** Grants access to change the external findings schemas. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA,

	/** Grants access to change global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS,

	/** Grants access to edit server options. */
	EDIT_SERVER_OPTIONS,

	/** Grants access to edit global role assignments. */
	EDIT_GLOBAL_ROLES,

	/** Grants access to edit the definitions of all roles. */
	EDIT_ROLES,

	/** Grants access to view the system status. */
	VIEW_SYSTEM_STATUS
}
