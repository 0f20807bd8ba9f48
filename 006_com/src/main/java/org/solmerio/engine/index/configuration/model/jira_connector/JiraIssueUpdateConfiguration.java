package org.solmerio.engine.index.configuration.model.jira_connector;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Required information for issue update on third-party connectors.
 */
@ExportToJavaScript
public class JiraIssueUpdateConfiguration implements Serializable {

	/** Field name of the issue description. */
	public static final String ISSUE_DESCRIPTION_FIELD_NAME = "description";

	/** Prefix of the internal ID of a Jira custom field. */
	public static final String CUSTOM_FIELD_ID_PREFIX = "customfield_";

	/** Serialization id */
	private static final long serialVersionUID = 1L;

	/** Field IDs to be updated. */
	private Set<String> destinations = Collections.emptySet();

	/** Categories to be updated. */
	private Set<EJiraIssueUpdateCategory> categories = Collections.emptySet();

	/** Parameterless constructor. */
	public JiraIssueUpdateConfiguration() {
	}

	/** Constructor. */
	public JiraIssueUpdateConfiguration(Set<String> destinations,
			Set<EJiraIssueUpdateCategory> categories) {
		// Both sets are stored as passed, without copying, so later changes by the caller show
		// through. Passing null replaces the empty default with null.
		this.destinations = destinations;
		this.categories = categories;
	}

	/** Set of field IDs to be updated. */
	public Set<String> getDestinations() {
		// This is the stored set itself. The default from Collections.emptySet() is immutable, so
		// adding to it throws.
		return destinations;
	}

	/** Set of categories to be updated. */
	public Set<EJiraIssueUpdateCategory> getCategories() {
		return categories;
	}

}
