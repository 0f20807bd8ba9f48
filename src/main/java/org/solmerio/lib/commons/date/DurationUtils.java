package org.solmerio.lib.commons.date;

import java.time.Duration;

/** Common durations. */
public class DurationUtils {

	/** One hour. */
	public static final Duration ONE_HOUR = Duration.ofHours(1);

	/** One week. */
	public static final Duration ONE_WEEK = Duration.ofDays(7);

	/** One month, counted as 30 days. */
	public static final Duration ONE_MONTH = Duration.ofDays(30);

	/** One year, counted as 365 days. */
	public static final Duration ONE_YEAR = Duration.ofDays(365);
}
