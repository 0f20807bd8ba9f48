package com.melnevo.index.migration.blacklisttype;

/** Types for {@link MigrateFindingBlacklistEvent}. */
public enum MigrateEFindingBlacklistUpdateType {

	/** Adds a finding to the blacklist. */
	ADD("Finding blacklisted"),

	/**
	 * Removes a finding from the blacklist.
	 */
	REMOVE("Finding un-blacklisted"),

	;

	/** The message for this type. */
	private final String message;

	/** Constructor. */
	private MigrateEFindingBlacklistUpdateType(String message) {
		this.message = message;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/**
	 * The message for this type with respect to the given number of findings
	 * the action was conducted for.
	 */
	public String getMessage(int findingsCount) {
		if (findingsCount > 1) {
			// Only counts above 1 use the plural: 3 gives "Findings blacklisted", while 0 and 1
			// keep "Finding blacklisted".
			return message.replace("Finding", "Findings");
		}
		return message;
	}

}
