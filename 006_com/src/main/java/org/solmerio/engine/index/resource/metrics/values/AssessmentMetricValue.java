package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** A {@link MetricValueBase} for {@link Assessment}s. */
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	/** Class version id. */
	private static final long serialVersionUID = 1;

	/** An empty green assessment. */
	private static final Assessment GREEN_EMPTY_ASSESSMENT = new Assessment(ETrafficLightColor.GREEN);

	/** Returns an instance for the given schema entry and value. */
	@JsonCreator
	public AssessmentMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Assessment value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}

		Assessment assessment = getRawValue();
		// An assessment with no entries is shown as green rather than as an empty color bar.
		if (assessment.getSize() == 0) {
			assessment = GREEN_EMPTY_ASSESSMENT;
		}
		return assessment.toFormattedColors();
	}

	/** {@inheritDoc} */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Ratio of this color's count to the total size, and 0 for an empty assessment.
		return getRatio(getRawValue().getColorFrequency(color), getRawValue());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * For assessments, green and red return the ratio of their own color, whereas
	 * yellow returns the sum of the yellow and red ratios.
	 */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}

		if (CommonUtils.isOneOf(color, ETrafficLightColor.GREEN, ETrafficLightColor.RED)) {
			return getValueAsDouble(color);
		}

		if (color == ETrafficLightColor.YELLOW) {
			// The yellow threshold also counts red, so 2 yellow, 1 red and 7 green out of 10 gives
			// 0.3.
			return Optional.of(getPresentValueAsDouble(ETrafficLightColor.YELLOW) + getPresentValueAsDouble(ETrafficLightColor.RED));
		}

		// Only green, yellow and red are rated; any other color is rejected.
		throw new IllegalArgumentException("Unsupported threshold color: " + color);
	}

	/** Divides the frequency by the size of the assessment. */
	private static double getRatio(int frequency, Assessment assessment) {
		// Avoids division by zero, so every color of an empty assessment rates 0.
		if (assessment.getSize() == 0) {
			return 0;
		}
		return ((double) frequency) / assessment.getSize();
	}
}
