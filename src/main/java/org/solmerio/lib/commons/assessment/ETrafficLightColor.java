package org.solmerio.lib.commons.assessment;

import java.util.List;

/** The colors of an assessment, from worst to best, and one for unknown results. */
public enum ETrafficLightColor {

	/** A severe problem. */
	RED,

	/** A problem of lower severity. */
	YELLOW,

	/** No problem. */
	GREEN,

	/** The assessment is not known. */
	UNKNOWN;

	/** The colors of an actual assessment, without {@link #UNKNOWN}. */
	private static final List<ETrafficLightColor> TRAFFIC_LIGHT_COLORS = List.of(RED, YELLOW, GREEN);

	/** Returns the short text shown for the color, e.g. "GREEN". */
	public String getShortDisplayText() {
		return name();
	}

	/** Returns the colors of an actual assessment (red, yellow and green), without unknown. */
	public static List<ETrafficLightColor> getTrafficLightColors() {
		return TRAFFIC_LIGHT_COLORS;
	}
}
