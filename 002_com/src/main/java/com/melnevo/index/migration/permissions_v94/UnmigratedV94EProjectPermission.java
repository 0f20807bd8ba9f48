package com.melnevo.index.migration.permissions_v94;

/**
 * Permissions for project roles. A role may grant access to several permissions at once. If a permission is not granted,
 * a user having only this role is not allowed to perform the action described by the permission. A user may have
 * multiple roles which may grant access to the same permission.
 *
 * @see UnmigratedV94ProjectRole
 */
public enum UnmigratedV94EProjectPermission {

	/**
	 * Grants access to view a project. If this permission is not granted, a user
	 * having only this role will not even be able to look at a project.
	 */
	VIEW,

	/**
	 * Grants access to edit the settings of a project, e.g. project properties such as name, short name, etc. (not
	 * profiles, comment settings, etc.).
	 */
	EDIT,
	
	/**
	 * Grants access to delete a project.
	 */
	DELETE,

	/**
	 * Grants access to view profiles and baselines, as well as creating, editing and deleting them.
	 */
	EDIT_BASELINES,

	/**
	 * Grants access to change triggers and creating tasks or other finding-related actions.
	 */
	EDIT_TASKS,

	/**
	 * Grants access the change the status of a task.
	 */
	UPDATE_TASK_STATUS,

	/**
	 * Grants access to excludes and includes red findings, which belong to (blocked) nodes.
	 */
	EXCLUDE_RED_FINDINGS,

	/**
	 * Grants access to excludes and includes yellow findings, which belong to non-blocked nodes.
	 */
	EXCLUDE_YELLOW_FINDINGS,

	/**
	 * Grants access to create edit or delete architectures.
	 */
	EDIT_ARCHITECTURES,

	/**
	 * Grants access to edit the configurations for issue metrics.
	 */
	EDIT_ISSUE_METRICS,

	/**
	 * Grants access to edit the configurations for requirement metrics.
	 */
	EDIT_REQUIREMENT_METRICS,

	/**
	 * Grants access to edit the configurations for specification item metrics.
	 */
	EDIT_SPEC_ITEM_METRICS,

	/**
	 * Grants access to edit the configurations for test query metrics.
	 */
	EDIT_TEST_QUERY_METRICS,

	/**
	 * Grants access to view the Uploads overview, for uploading custom metrics and
	 * findings.
	 */
	EXTERNAL_UPLOADS,

	/**
	 * Grants access to the triggering a commit hook manually.
	 */
	TRIGGER_COMMIT_HOOK,

	/**
	 * Grants access to export account data from other users (passwords and assigned roles).
	 */
	BACKUP_DATA,

	/**
	 * Grants access to edit roles and permissions of users in the scope of the project for which the role is granted.
	 */
	EDIT_ROLES,

	/**
	 * Grants access to configuration options, such as Project Properties (non-timeTravelSettings), Comments and
	 * Git options.
	 */
	EDIT_PROJECT_OPTION,

	/**
	 * Grants access to access all personal / user-specific data (such as "My tasks", "Me:" widgets)
	 * for all users in a project.
	 */
	VIEW_ALL_USER_DATA,

	/**
	 * Grants access to the resolution of a task.
	 */
	UPDATE_TASK_RESOLUTION
}
