package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the "Include object paths" option, switched off, to each connector of the given type that does not have it
 * yet, so that existing projects keep analyzing the same files.
 */
public class ProjectVersion12IncludeObjectPathsMigration extends ConnectorMigrationBase {

	/** The name of the added option. */
	private static final String INCLUDE_OBJECT_PATHS_OPTION = "Include object paths";

	/** Constructor. */
	public ProjectVersion12IncludeObjectPathsMigration(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(Document document, Element connector) {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement != null && getEntryElement(optionsElement, INCLUDE_OBJECT_PATHS_OPTION) == null) {
			addEntry(optionsElement, INCLUDE_OBJECT_PATHS_OPTION, Boolean.FALSE.toString());
		}
	}
}
