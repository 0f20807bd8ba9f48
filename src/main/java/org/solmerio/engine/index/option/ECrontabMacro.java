package org.solmerio.engine.index.option;

/**
 * The macros that may be used instead of a crontab expression in a schedule.
 */
public enum ECrontabMacro {

	/** Once a year, at midnight of January 1st. */
	YEARLY("@yearly", "0 0 1 1 *"),

	/** Same as {@link #YEARLY}. */
	ANNUALLY("@annually", "0 0 1 1 *"),

	/** Once a month, at midnight of the first day. */
	MONTHLY("@monthly", "0 0 1 * *"),

	/** Once a week, at midnight of Sunday. */
	WEEKLY("@weekly", "0 0 * * 0"),

	/** Once a day, at midnight. */
	DAILY("@daily", "0 0 * * *"),

	/** Same as {@link #DAILY}. */
	MIDNIGHT("@midnight", "0 0 * * *"),

	/** Once an hour, at the beginning of the hour. */
	HOURLY("@hourly", "0 * * * *");

	/** The macro as written in a schedule. */
	private final String macro;

	/** The crontab expression the macro stands for. */
	private final String expression;

	/** Constructor. */
	ECrontabMacro(String macro, String expression) {
		this.macro = macro;
		this.expression = expression;
	}

	/** Returns the crontab expression the macro stands for. */
	public String getExpression() {
		return expression;
	}

	/**
	 * Returns the macro written as the given schedule (ignoring case and surrounding whitespace),
	 * or <code>null</code> if the schedule is no macro.
	 */
	public static ECrontabMacro valueOfSchedule(String schedule) {
		if (schedule == null) {
			return null;
		}
		String trimmed = schedule.trim();
		for (ECrontabMacro value : values()) {
			if (value.macro.equalsIgnoreCase(trimmed)) {
				return value;
			}
		}
		return null;
	}
}
