package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Properties of a metric that tell how its values are interpreted. */
@ExportToJavaScript
public enum EMetricProperty {

	/** The metric measures size (e.g. lines of code). */
	SIZE_METRIC,

	/** The metric is a ratio (between 0 and 1). */
	RATIO_METRIC,

	/** Low values of the metric are bad (by default high values are bad). */
	LOW_IS_BAD;
}
