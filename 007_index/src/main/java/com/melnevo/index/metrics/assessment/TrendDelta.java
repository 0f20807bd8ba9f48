package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains a delta between two {@link Assessment Assessments} which can be calculated using
 * {@link #calculateAndFormatDelta(Assessment, Assessment)}.
 */
@ExportToTypeScript
public record TrendDelta(@JsonProperty("formattedText") String formattedText) implements Serializable {
	/**
	 * Prints an explicit sign and no fraction digits, for example 2.0 as "+2" and -3.0 as "-3".
	 */
	private static final NumberFormat PLUS_MINUS_NUMBER_FORMAT = new DecimalFormat("+#;-#");

	/**
	 * Relative deltas smaller than 0.0005 in magnitude, below 0.05 percentage points, are shown as
	 * FORMATTED_ZERO_DELTA. A color can therefore pass the nonzero filter and still print "+0.0%".
	 */
	private static final double RELATIVE_DELTA_ZERO_THRESHOLD = 0.0005;

	/** An empty {@link TrendDelta}. */
	public static final TrendDelta EMPTY = new TrendDelta("");

	/** A {@link TrendDelta} representing that no delta is available. */
	public static final TrendDelta NOT_AVAILABLE = new TrendDelta("-");


	private static final String DELTA_VALUES_DELIMITER = ", ";

	private static final String FORMATTED_ZERO_DELTA = "+0.0%";

	@JsonCreator
	public TrendDelta {
	}

	/**
	 * Calculates the delta between the given {@link Assessment Assessments} and returns a formatted
	 * string representation of it in the form of {@code "GREEN: +2 (-0.1%), ..."}. The returned string can
	 * be empty if no color delta occurred between the given assessments.
	 */
	public static TrendDelta calculateAndFormatDelta(Assessment oldAssessment, Assessment newAssessment) {
		// Only colors whose relative share changed by any nonzero amount are listed. A color whose
		// count changed but whose share did not is left out. If no color is listed, the text is
		// empty.
		String formattedDeltaText = ETrafficLightColor.getTrafficLightColors().stream()
				.filter(color -> calculateRelativeFrequencyDelta(color, oldAssessment, newAssessment) != 0)
				.map(color -> calculateAndFormatDelta(color, oldAssessment, newAssessment))
				.collect(Collectors.joining(DELTA_VALUES_DELIMITER));
		return new TrendDelta(formattedDeltaText);
	}

	/**
	 * Calculates and formats the delta string for a certain {@link ETrafficLightColor}.
	 */
	private static String calculateAndFormatDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		String absoluteDeltaText = calculateAndFormatAbsoluteDelta(color, oldAssessment, newAssessment);
		String relativeDeltaText = calculateAndFormatRelativeDelta(color, oldAssessment, newAssessment);
		return color.getShortDisplayText() + ": " + absoluteDeltaText + " (" + relativeDeltaText + ")";
	}

	/**
	 * Calculates the relative frequency delta for the given arguments.
	 *
	 * @return a value between -1 and 1 inclusive
	 */
	@VisibleForTesting
	static double calculateRelativeFrequencyDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		// Difference of the two shares, for example 0.30 new minus 0.25 old gives 0.05.
		return newAssessment.getRelativeColorFrequency(color) - oldAssessment.getRelativeColorFrequency(color);
	}

	private static String calculateAndFormatAbsoluteDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		double absoluteDelta = newAssessment.getColorFrequency(color) - oldAssessment.getColorFrequency(color);
		return PLUS_MINUS_NUMBER_FORMAT.format(absoluteDelta);
	}

	/**
	 * Returns a percent formatted string representation of the given {@link ETrafficLightColor colors}
	 * delta. If the color's delta is near zero (abs val < {@value #RELATIVE_DELTA_ZERO_THRESHOLD}), it returns {@code FORMATTED_ZERO_DELTA}.
	 */
	private static String calculateAndFormatRelativeDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		double colorRelativeDelta = calculateRelativeFrequencyDelta(color, oldAssessment, newAssessment);
		if (Math.abs(colorRelativeDelta) < RELATIVE_DELTA_ZERO_THRESHOLD) {
			return FORMATTED_ZERO_DELTA;
		}
		String colorRelativeDeltaFormatted = Assessment.PERCENT_FORMAT.format(colorRelativeDelta);
		// The percent format only supplies a minus sign, so a plus is added for growth. Zero
		// cannot reach here because of the threshold check.
		if (colorRelativeDelta > 0) {
			colorRelativeDeltaFormatted = '+' + colorRelativeDeltaFormatted;
		}
		return colorRelativeDeltaFormatted;
	}

}
