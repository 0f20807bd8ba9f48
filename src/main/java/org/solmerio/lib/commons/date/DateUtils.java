package org.solmerio.lib.commons.date;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Utility methods for dates, times and durations. */
public class DateUtils {

	/** The format of dates shown in the user interface. */
	private static final String UI_DATE_FORMAT = "yyyy-MM-dd HH:mm";

	/** Returns the current date and time. */
	public static Date getNow() {
		return new Date();
	}

	/** Returns the start of the current day in the default time zone. */
	public static Date getNowWithoutTime() {
		ZoneId zone = ZoneId.systemDefault();
		return Date.from(LocalDate.now(zone).atStartOfDay(zone).toInstant());
	}

	/** Returns the number of milliseconds of the days. */
	public static long daysToMilliseconds(int days) {
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Returns the number of milliseconds of the minutes. */
	public static long minutesToMilliseconds(int minutes) {
		return TimeUnit.MINUTES.toMillis(minutes);
	}

	/** Returns the number of whole days from the first to the second date (negative if before). */
	public static int diffDays(Date from, Date to) {
		return (int) TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}

	/** Returns the timestamp formatted as date and time for the user interface. */
	public static String getUiFormattedDateString(long timestamp) {
		return new SimpleDateFormat(UI_DATE_FORMAT).format(new Date(timestamp));
	}

	/**
	 * Returns the duration in a form for humans, such as "2d 3h 4m 5s". Zero parts are left out,
	 * except that a duration below one second is shown in milliseconds.
	 */
	public static String formatDurationHumanReadable(Duration duration) {
		long seconds = duration.getSeconds();
		if (seconds == 0) {
			return duration.toMillis() + "ms";
		}
		StringBuilder builder = new StringBuilder();
		appendPart(builder, seconds / 86400, "d");
		appendPart(builder, seconds % 86400 / 3600, "h");
		appendPart(builder, seconds % 3600 / 60, "m");
		appendPart(builder, seconds % 60, "s");
		return builder.toString();
	}

	/** Appends the value with its unit, separated by a space from earlier parts, if not zero. */
	private static void appendPart(StringBuilder builder, long value, String unit) {
		if (value == 0) {
			return;
		}
		if (builder.length() > 0) {
			builder.append(' ');
		}
		builder.append(value).append(unit);
	}
}
