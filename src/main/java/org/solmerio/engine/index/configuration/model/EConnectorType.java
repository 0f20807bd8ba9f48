package org.solmerio.engine.index.configuration.model;

/**
 * The kinds of connectors.
 */
public enum EConnectorType {

	/** Connectors to issue trackers (see {@link EIssueTracker}). */
	ISSUE_TRACKER,

	/** Connectors to source code repositories (see {@link ERepositoryConnector}). */
	SOURCE_CODE_REPOSITORY
}
