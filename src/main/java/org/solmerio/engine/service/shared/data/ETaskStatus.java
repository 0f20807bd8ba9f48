package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The states of a task. */
@ExportToJavaScript
public enum ETaskStatus {

	/** The task has been created and is to be done. */
	OPEN,

	/** The task is being worked on. */
	IN_PROGRESS,

	/** The task has been resolved. */
	RESOLVED,

	/** The task has been verified to be resolved. */
	VERIFIED,

	/** The task has been discarded. */
	DISCARDED
}
