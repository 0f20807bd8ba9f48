package com.melnevo.index.migration.blacklisttype;

/** Differentiates between toleration and false positives. */
public enum MigrateEFindingBlacklistType {

	/**
	 * A false positive.
	 */
	FALSE_POSITIVE,

	/** A toleration. */
	TOLERATION

}
