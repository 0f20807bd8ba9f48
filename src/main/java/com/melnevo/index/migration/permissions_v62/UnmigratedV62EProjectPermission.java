package com.melnevo.index.migration.permissions_v62;

/**
 * Permissions for project roles, as stored before storage version 62, when excluding findings was one permission.
 */
public enum UnmigratedV62EProjectPermission {

	/** Grants access to view a project. */
	VIEW,

	/** Grants access to edit the settings of a project. */
	EDIT,

	/** Grants access to delete a project. */
	DELETE,

	/** Grants access to view profiles and baselines, as well as creating, editing and deleting them. */
	EDIT_BASELINES,

	/** Grants access to change triggers and creating tasks or other finding-related actions. */
	EDIT_TASKS,

	/** Grants access to change the status of a task. */
	UPDATE_TASK_STATUS,

	/** Grants access to exclude (blacklist) findings. Split into two permissions by storage version 62. */
	EDIT_BLACKLIST,

	/** Grants access to create, edit or delete architectures. */
	EDIT_ARCHITECTURES,

	/** Grants access to edit the configurations for issue metrics. */
	EDIT_ISSUE_METRICS,

	/** Grants access to edit the configurations for requirement metrics. */
	EDIT_REQUIREMENT_METRICS,

	/** Grants access to edit the configurations for specification item metrics. */
	EDIT_SPEC_ITEM_METRICS,

	/** Grants access to edit the configurations for test query metrics. */
	EDIT_TEST_QUERY_METRICS,

	/** Grants access to the uploads overview, for uploading custom metrics and findings. */
	EXTERNAL_UPLOADS,

	/** Grants access to triggering a commit hook manually. */
	TRIGGER_COMMIT_HOOK,

	/** Grants access to export account data from other users. */
	BACKUP_DATA,

	/** Grants access to edit roles and permissions of users in the scope of the project. */
	EDIT_ROLES,

	/** Grants access to configuration options of the project. */
	EDIT_PROJECT_OPTION,

	/** Grants access to all user-specific data for all users in a project. */
	VIEW_ALL_USER_DATA,

	/** Grants access to the resolution of a task. */
	UPDATE_TASK_RESOLUTION
}
