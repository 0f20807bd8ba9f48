package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The metric values of an element at one point in time. */
@ExportToJavaScript
public class MetricTrendEntry {

	/** The timestamp. */
	public final long timestamp;

	/** The metric values, in the order of the metric schema. */
	public final Object[] value;

	/** Constructor. */
	public MetricTrendEntry(long timestamp, Object[] value) {
		this.timestamp = timestamp;
		this.value = value;
	}
}
