package org.solmerio.lib.commons.date;

import java.time.Instant;
import java.time.ZonedDateTime;

/** Utility methods for the java.time types. */
public class DateTimeUtils {

	/** Returns the current instant. */
	public static Instant now() {
		return Instant.now();
	}

	/** Returns the current time in milliseconds since the epoch. */
	public static long millisNow() {
		return now().toEpochMilli();
	}

	/** Returns the current date and time in the default time zone. */
	public static ZonedDateTime zonedNow() {
		return ZonedDateTime.now();
	}

	/** Returns the timestamp formatted as date and time for the user interface. */
	public static String getUiFormattedDateString(long timestamp) {
		return DateUtils.getUiFormattedDateString(timestamp);
	}
}
