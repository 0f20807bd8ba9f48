package org.solmerio.engine.service.permissions.roles;

/**
 * Permissions that are granted by project roles for a project. A user may have
 * multiple roles which may grant the same permission.
 */
public enum EProjectPermission {

	/** Grants access to view a project. */
	VIEW,

	/** Grants access to edit the settings of a project. */
	EDIT,

	/** Grants access to delete a project. */
	DELETE,

	/** Grants access to view, create, edit and delete baselines. */
	EDIT_BASELINES,

	/** Grants access to create and edit tasks. */
	EDIT_TASKS,

	/** Grants access to change the status of a task. */
	UPDATE_TASK_STATUS,

	/** Grants access to the resolution of a task. */
	UPDATE_TASK_RESOLUTION,

	/** Grants access to exclude and include red findings. */
	EXCLUDE_RED_FINDINGS,

	/** Grants access to exclude and include yellow findings. */
	EXCLUDE_YELLOW_FINDINGS,

	/** Grants access to edit the finding blacklist. */
	EDIT_BLACKLIST,

	/** Grants access to create, edit and delete architectures. */
	EDIT_ARCHITECTURES,

	/** Grants access to edit the configurations of issue metrics. */
	EDIT_ISSUE_METRICS,

	/** Grants access to edit the configurations of requirement metrics. */
	EDIT_REQUIREMENT_METRICS,

	/** Grants access to edit the configurations of specification item metrics. */
	EDIT_SPEC_ITEM_METRICS,

	/** Grants access to edit the configurations of test query metrics. */
	EDIT_TEST_QUERY_METRICS,

	/** Grants access to external uploads (e.g. coverage, findings, metrics). */
	EXTERNAL_UPLOADS,

	/** Grants access to triggering a commit hook manually. */
	TRIGGER_COMMIT_HOOK,

	/** Grants access to back up the data of the project. */
	BACKUP_DATA,

	/** Grants access to edit the role assignments of the project. */
	EDIT_ROLES,

	/** Grants access to project options. */
	EDIT_PROJECT_OPTION,

	/** Grants access to the user-specific data of all users in the project. */
	VIEW_ALL_USER_DATA
}
