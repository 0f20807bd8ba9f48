package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** How a method changed in a commit, as shown in the history of a method. */
@ExportToJavaScript
public enum EMethodChangeType {

	/** The method was added. */
	ADDED,

	/** The method was modified. */
	MODIFIED,

	/** The method was not changed. */
	UNCHANGED,

	/** The method was tested (executed by a test). */
	TESTED,

	/** The commit is the origin of the branch on which the method history continues. */
	BRANCH_ORIGIN,

	/** The method was modified on another branch. */
	BRANCHED_MODIFIED,

	/** The method was not changed on another branch. */
	BRANCHED_UNCHANGED;
}
