package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds an empty "Text filter" option to each connector of the given type that does not have it yet.
 */
public class ProjectVersion10DefaultTextFilterMigration extends ConnectorMigrationBase {

	/** The name of the added option. */
	private static final String TEXT_FILTER_OPTION = "Text filter";

	/** Constructor. */
	public ProjectVersion10DefaultTextFilterMigration(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(Document document, Element connector) {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement != null && getEntryElement(optionsElement, TEXT_FILTER_OPTION) == null) {
			addEntry(optionsElement, TEXT_FILTER_OPTION, "");
		}
	}
}
