package org.solmerio.engine.index.resource.metrics.values;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A {@link MetricValueBase} for numeric values (doubles). */
public class NumericMetricValue extends MetricValueBase<Double> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Creates the value for the schema entry; the value may be {@code null}. */
	@JsonCreator
	public NumericMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Double value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	/** The value itself, independent of the color. */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRawValue();
	}
}
