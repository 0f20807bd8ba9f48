package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An assessment counts how often (or for how many units, such as lines) each traffic light color
 * was given.
 */
public class Assessment implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The format for relative frequencies, e.g. "12.5%". */
	public static final NumberFormat PERCENT_FORMAT = new DecimalFormat("0.0%");

	/** The frequency of each color, indexed by its ordinal. */
	private final int[] colorFrequencies = new int[ETrafficLightColor.values().length];

	/** Creates an empty assessment. */
	public Assessment() {
		// empty
	}

	/** Creates an assessment with the color given once. */
	public Assessment(ETrafficLightColor color) {
		add(color);
	}

	/** Adds the color once. */
	public void add(ETrafficLightColor color) {
		add(color, 1);
	}

	/** Adds the color the given number of times. */
	public void add(ETrafficLightColor color, int frequency) {
		colorFrequencies[color.ordinal()] += frequency;
	}

	/** Returns how often the color was given. */
	public int getColorFrequency(ETrafficLightColor color) {
		return colorFrequencies[color.ordinal()];
	}

	/** Returns the share of the color among all colors given (0 for an empty assessment). */
	public double getRelativeColorFrequency(ETrafficLightColor color) {
		int size = getSize();
		if (size == 0) {
			return 0;
		}
		return (double) getColorFrequency(color) / size;
	}

	/** Returns how often any color was given. */
	public int getSize() {
		return Arrays.stream(colorFrequencies).sum();
	}

	/**
	 * Returns the frequencies of the colors that were given, e.g. "RED: 2, GREEN: 5", or "-" for
	 * an empty assessment.
	 */
	public String toFormattedColors() {
		List<String> parts = new ArrayList<>();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > 0) {
				parts.add(color.name() + ": " + getColorFrequency(color));
			}
		}
		if (parts.isEmpty()) {
			return "-";
		}
		return String.join(", ", parts);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Assessment && Arrays.equals(colorFrequencies, ((Assessment) obj).colorFrequencies);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(colorFrequencies);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toFormattedColors();
	}
}
