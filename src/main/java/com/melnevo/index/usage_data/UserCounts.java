package com.melnevo.index.usage_data;

/**
 * Numbers of users (or developers) active within the periods of
 * {@link EUserActivityPeriods}, as reported in the {@link UsageData}.
 */
public class UserCounts {

	/** Number active within the last day. */
	private final int lastDay;

	/** Number active within the last week. */
	private final int lastWeek;

	/** Number active within the last month. */
	private final int lastMonth;

	/** Number active within the last quarter. */
	private final int lastQuarter;

	/** Number active within the last year. */
	private final int lastYear;

	/** Constructor. */
	public UserCounts(int lastDay, int lastWeek, int lastMonth, int lastQuarter, int lastYear) {
		this.lastDay = lastDay;
		this.lastWeek = lastWeek;
		this.lastMonth = lastMonth;
		this.lastQuarter = lastQuarter;
		this.lastYear = lastYear;
	}

	/** Returns the number active within the last day. */
	public int getLastDay() {
		return lastDay;
	}

	/** Returns the number active within the last week. */
	public int getLastWeek() {
		return lastWeek;
	}

	/** Returns the number active within the last month. */
	public int getLastMonth() {
		return lastMonth;
	}

	/** Returns the number active within the last quarter. */
	public int getLastQuarter() {
		return lastQuarter;
	}

	/** Returns the number active within the last year. */
	public int getLastYear() {
		return lastYear;
	}
}
