package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The types of the values of a metric. */
@ExportToJavaScript
public enum EMetricValueType {

	/** Numeric values (doubles). */
	NUMERIC,

	/** Assessments (frequencies of traffic light colors). */
	ASSESSMENT,

	/** Timestamps (longs, milliseconds since 1970). */
	TIMESTAMP,

	/** Counter sets (counts per string). */
	COUNTER_SET;

	/** Returns the value used when a metric of this type has no value yet: zero or an empty assessment/counter set. */
	public Object getDefaultValue() {
		switch (this) {
		case NUMERIC:
			return 0.0;
		case ASSESSMENT:
			return new Assessment();
		case TIMESTAMP:
			return 0L;
		case COUNTER_SET:
			return new CounterSet<String>();
		default:
			throw new IllegalStateException("Unknown value type " + this);
		}
	}
}
