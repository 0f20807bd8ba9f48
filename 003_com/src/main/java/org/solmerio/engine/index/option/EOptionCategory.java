package org.solmerio.engine.index.option;

/**
 * Categories of options.
 */
public enum EOptionCategory {

	/**
	 * Declaration order fixes ordinal() and the order values() returns.
	 */
	SERVER("Server Settings"),
	GIT("Git"),
	AUTH("Authentication"),
	EMAIL("Email Server"),
	THRESHOLDS("Metric Thresholds"),
	SAP("SAP"),
	GITHUB("GitHub Integration"),
	BACKUP("Automatic Backup"),
	LIMITS("Server Limits"),
	USAGE_DATA_REPORTING("Usage Data Reporting"),
	EXTERNAL_UPLOADS("External Uploads"),
	REGISTRATION("User Registration"),
	CODE_REVIEW("Code Review"),
	OTHER("Other");

	/** Human-readable name of the category. */
	private final String name;

	/** Constructor. */
	private EOptionCategory(String name) {
		this.name = name;
	}

	/** Human-readable name of the category. */
	public String getName() {
		// Returns the label, such as "Server Settings", not the constant name that name() gives.
		return name;
	}

}
