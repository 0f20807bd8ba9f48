package org.solmerio.engine.index.configuration.model.jira_connector;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Supported categories to update metrics for Jira connector.
 */
@ExportToJavaScript
public enum EJiraIssueUpdateCategory {
	/** Findings and Findings Balance metrics. */
	FINDINGS_BALANCE,
	/** Test gap analysis coverage metrics. */
	TGA_COVERAGE
}
