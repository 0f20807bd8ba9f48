package com.melnevo.index.usage_data;

/**
 * The periods for which user activity (e.g. the number of committers) is reported.
 */
public enum EUserActivityPeriods {

	/** The last day. */
	LAST_DAY,

	/** The last week. */
	LAST_WEEK,

	/** The last month. */
	LAST_MONTH,

	/** The last three months. */
	LAST_QUARTER,

	/** The last year. */
	LAST_YEAR
}
