package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** How a line of code is covered by tests, from worst to best. */
@ExportToJavaScript
public enum ELineCoverage {

	/** The line was not executed. */
	NOT_COVERED,

	/** Some branches of the line were executed, others were not. */
	PARTIALLY_COVERED,

	/** The line was executed completely. */
	FULLY_COVERED;

	/** Returns the better of this and the given coverage. */
	public ELineCoverage max(ELineCoverage other) {
		if (other == null || other.ordinal() < ordinal()) {
			return this;
		}
		return other;
	}
}
