package org.solmerio.lib.commons.color;

import java.awt.Color;
import java.util.regex.Pattern;

/** Utility methods for colors. */
public class ColorUtils {

	/** Matches colors in HTML notation, e.g. "#1A2B3C". */
	public static final Pattern HTML_COLOR_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");

	/**
	 * Mixes the two colors: a weight of 1 gives the first color, 0 the second, values in between
	 * mix them linearly. The weight is clamped to [0, 1].
	 */
	public static Color blend(double weight, Color first, Color second) {
		double w = Math.max(0, Math.min(1, weight));
		return new Color(mix(w, first.getRed(), second.getRed()), mix(w, first.getGreen(), second.getGreen()),
				mix(w, first.getBlue(), second.getBlue()), mix(w, first.getAlpha(), second.getAlpha()));
	}

	/** Mixes two color components by the weight of the first. */
	private static int mix(double weight, int first, int second) {
		return (int) Math.round(weight * first + (1 - weight) * second);
	}
}
