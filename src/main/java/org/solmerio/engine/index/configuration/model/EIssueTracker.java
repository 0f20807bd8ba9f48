package org.solmerio.engine.index.configuration.model;

/**
 * The connectors to issue trackers.
 */
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {

	/** Jira. */
	JIRA("Jira"),

	/** GitHub issues, accessed through a GitHub app. */
	GITHUB_APP_BASED("GitHub Issues"),

	/** The work items of Rational Team Concert, imported as spec items. */
	RTC("RTC"),

	/** The work items of Polarion documents, imported as spec items. */
	POLARION("Polarion");

	/** The readable name, also the connector type. */
	private final String readableName;

	/** Constructor. */
	EIssueTracker(String readableName) {
		this.readableName = readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}
}
