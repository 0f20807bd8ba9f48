package org.solmerio.engine.index.resource.metrics.values;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A {@link MetricValueBase} for counter sets (counts per string). */
public class CounterSetMetricValue extends MetricValueBase<CounterSet<String>> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Creates the value for the schema entry; the value may be {@code null}. */
	@SuppressWarnings("unchecked")
	@JsonCreator
	public CounterSetMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) CounterSet value) {
		super(schemaEntry, (CounterSet<String>) value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	/** The total of all counts, independent of the color. */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRawValue().getTotal();
	}
}
