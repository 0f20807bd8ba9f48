package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds an empty "Default branch name" option to each connector of the given type that does not have it yet.
 */
public class ProjectVersion9EmptyDefaultBranchMigration extends ConnectorMigrationBase {

	/** The name of the added option. */
	private static final String DEFAULT_BRANCH_OPTION = "Default branch name";

	/** Constructor. */
	public ProjectVersion9EmptyDefaultBranchMigration(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(Document document, Element connector) {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement != null && getEntryElement(optionsElement, DEFAULT_BRANCH_OPTION) == null) {
			addEntry(optionsElement, DEFAULT_BRANCH_OPTION, "");
		}
	}
}
