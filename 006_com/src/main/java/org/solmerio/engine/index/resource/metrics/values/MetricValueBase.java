package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for all metric values. Contains common and generically used
 * methods: API consumers usually access only a smaller set of methods.
 */
@ExportToJavaScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({ @JsonSubTypes.Type(NumericMetricValue.class), @JsonSubTypes.Type(TimestampMetricValue.class),
		@JsonSubTypes.Type(AssessmentMetricValue.class), @JsonSubTypes.Type(CounterSetMetricValue.class) })
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T>, Serializable {

	/** Class version ID. */
	private static final long serialVersionUID = 1;

	/** JSON property name of {@link #schemaEntry}. */
	protected static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";

	/** JSON property name of {@link #value}. */
	protected static final String VALUE_PROPERTY = "value";

	/**
	 * Metric schema entry, which contains meta-information for the metric this is a
	 * value for.
	 */
	@JsonProperty(SCHEMA_ENTRY_PROPERTY)
	private final MetricDirectorySchemaEntry schemaEntry;

	/**
	 * The value. This is usually a one of the allowed value types mentioned in
	 * {@link IMetricValue}. This can be {@code null} if there is no value present.
	 */
	@ExportAsType("number|ts.data.Assessment|ts.data.CounterSet")
	@JsonProperty(VALUE_PROPERTY)
	@Nullable
	private final T value;

	/**
	 * Constructor. Should only be used when exactly the appropriate value type is
	 * available at compile time.
	 */
	public MetricValueBase(MetricDirectorySchemaEntry schemaEntry, @Nullable T value) {
		// A null value means "no value"; nothing here checks the value against the schema entry's
		// type.
		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/**
	 * Factory method. Takes the value directly and can dispatch to the appropriate
	 * MetricValue object based on the {@code schemaEntry}. Useful when the only
	 * type information at compile time is the generic Object class. The runtime
	 * type of the {@code value} must match with the value type of the
	 * {@code schemaEntry}.
	 *
	 * This method cannot be used if the {@code value} is a {@link java.util.Optional}
	 * object. Use {@link #createWithOptional} instead.
	 */
	public static MetricValueBase<?> createWithRawValue(MetricDirectorySchemaEntry schemaEntry, Object value) {
		// An Optional would otherwise be wrapped again and reach the casts below as the Optional
		// itself; null is allowed and becomes empty.
		CCSMAssert.isFalse(value instanceof Optional, "Use createWithOptional instead.");
		return createWithOptional(schemaEntry, Optional.ofNullable(value));
	}

	/** As {@link #createWithRawValue} but with an optional value. */
	public static MetricValueBase<?> createWithOptional(MetricDirectorySchemaEntry schemaEntry, Optional<?> optionalValue) {
		CCSMAssert.isNotNull(schemaEntry);
		CCSMAssert.isNotNull(optionalValue);
		// An absent value becomes null, so every subtype receives null for "no value".
		Object value = optionalValue.orElse(null);
		// A value whose runtime type does not match the schema type fails with ClassCastException,
		// while null passes every cast. Types not listed fall through to the throw below.
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			// Any Number is accepted and widened, e.g. Integer 3 becomes 3.0, and longs above 2^53
			// can lose precision.
			return new NumericMetricValue(schemaEntry, toDouble(value));
		case ASSESSMENT:
			return new AssessmentMetricValue(schemaEntry, (Assessment) value);
		case TIMESTAMP:
			return new TimestampMetricValue(schemaEntry, (Long) value);
		case COUNTER_SET:
			return new CounterSetMetricValue(schemaEntry, (CounterSet) value);
		}

		throw new IllegalArgumentException("Unexpected value type: " + schemaEntry.getValueType());
	}

	/** Casts to double. This is only valid for numeric values. */
	private static Double toDouble(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// A non-numeric value for a NUMERIC schema entry fails here.
		throw new AssertionError("Expected numeric value at this point but got " + value.getClass());
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/** {@inheritDoc} */
	@Override
	public T getOrNull() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public T getRawValue() {
		// Callers must check isValuePresent first or use getOrNull.
		CCSMAssert.isNotNull(value, "Raw value cannot be accessed for Null value");
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValuePresent() {
		return value != null;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		// By default this gives the same text as toParseableString, and subclasses override the
		// display form.
		return value.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toParseableString(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		return value.toString();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * By default, this is the same as {@link #getValueAsDouble(ETrafficLightColor)}.
	 */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		return getValueAsDouble(color);
	}

	/** {@inheritDoc}. */
	@Override
	public Optional<Double> getValueAsDouble(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}
		// Absence is handled here, so subclasses only ever convert a present value.
		return Optional.of(getPresentValueAsDouble(color));
	}

	/** Value as double if value present. */
	protected abstract double getPresentValueAsDouble(ETrafficLightColor color);
}
