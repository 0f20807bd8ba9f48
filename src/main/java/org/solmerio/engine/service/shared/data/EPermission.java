package org.solmerio.engine.service.shared.data;

/** The permissions of user groups in the legacy permission model. */
public enum EPermission {

	/** Administration of the server. */
	ADMIN,

	/** Viewing projects. */
	VIEW,

	/** Editing baselines. */
	BASELINE,

	/** Editing tasks. */
	EDIT_TASKS,

	/** Uploading external analysis results. */
	UPLOAD,

	/** Triggering commit hooks. */
	COMMIT_HOOK,

	/** Configuring projects. */
	CONFIGURE_PROJECTS,

	/** Viewing the system status. */
	VIEW_SYSTEM_STATUS
}
