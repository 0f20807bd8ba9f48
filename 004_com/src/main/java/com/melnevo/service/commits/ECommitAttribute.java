package com.melnevo.service.commits;

/** Commit attributes that can be set to filter for commits that have/are such an attribute */
public enum ECommitAttribute {

	/**
	 * Is not an attribute, simply marks that all commits should be returned when no attribute is specified. If the HTTP
	 * parameter is not used, all commits are also returned.
	 */
	IS_ANY_COMMIT("All"),

	/** Commits that have findings churn. */
	HAS_FINDINGS_CHURN("with findings churn"),

	/** Commits that have commit alerts. */
	HAS_ALERTS("with alerts");

	/** The human-readable name of the attribute */
	public final String readableName;

	private ECommitAttribute(String readableName) {
		this.readableName = readableName;
	}
}
