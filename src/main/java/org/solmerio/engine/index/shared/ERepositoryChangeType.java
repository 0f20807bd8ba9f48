package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The types of changes of a file in a commit. */
@ExportToJavaScript
public enum ERepositoryChangeType {

	/** The file was added. */
	ADD,

	/** The file was changed. */
	EDIT,

	/** The file was deleted. */
	DELETE,

	/** The file was created from another file (moved or copied). */
	ORIGIN_CHANGE;
}
