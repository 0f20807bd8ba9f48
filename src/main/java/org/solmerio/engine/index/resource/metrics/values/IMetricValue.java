package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The value of a metric together with its schema entry. Values are doubles (numeric metrics), longs (timestamps),
 * assessments or counter sets; a value may be absent.
 *
 * @param <T>
 *            the type of the value
 */
public interface IMetricValue<T> {

	/** Returns the schema entry of the metric. */
	MetricDirectorySchemaEntry getSchemaEntry();

	/** Returns the type of the value. */
	EMetricValueType getValueType();

	/** Returns the value, or {@code null} if absent. */
	T getOrNull();

	/** Returns the value, which must be present. */
	T getRawValue();

	/** Returns whether the value is present. */
	boolean isValuePresent();

	/** Returns the value as text for users, or the given text if absent. */
	String toDisplayText(String textForNullValue);

	/** Returns the value as text that can be parsed again, or the given text if absent. */
	String toParseableString(String textForNullValue);

	/** Returns the value as double for comparison with thresholds of the given color, empty if absent. */
	Optional<Double> getValueAsDouble(ETrafficLightColor color);

	/** Returns the value as double for the rating with the given color, empty if absent. */
	Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color);
}
