package com.melnevo.index.metrics.assessment;

/**
 * The trend of a metric value compared to an earlier value.
 */
public enum ETrend {

	/** The value increased. */
	UP,

	/** The value decreased. */
	DOWN,

	/** The value stayed the same. */
	EQUAL,

	/** No trend is available, e.g. because there is no earlier value. */
	NA
}
