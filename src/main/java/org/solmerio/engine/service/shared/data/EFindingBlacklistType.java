package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Differentiates between tolerated findings and false positives. */
@ExportToJavaScript
public enum EFindingBlacklistType {

	/** A false positive. */
	FALSE_POSITIVE,

	/** A toleration. */
	TOLERATION
}
