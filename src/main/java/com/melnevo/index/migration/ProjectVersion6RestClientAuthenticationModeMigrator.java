package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the "Authentication Mode" option of the REST client with the mode used so far (basic) to each connector of
 * the given type that does not have it yet.
 */
public class ProjectVersion6RestClientAuthenticationModeMigrator extends ConnectorMigrationBase {

	/** The name of the added option. */
	private static final String AUTHENTICATION_MODE_OPTION = "Authentication Mode";

	/** The identifier of the basic authentication mode. */
	private static final String BASIC_AUTHENTICATION_MODE = "basic";

	/** Constructor. */
	public ProjectVersion6RestClientAuthenticationModeMigrator(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(Document document, Element connector) {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement != null && getEntryElement(optionsElement, AUTHENTICATION_MODE_OPTION) == null) {
			addEntry(optionsElement, AUTHENTICATION_MODE_OPTION, BASIC_AUTHENTICATION_MODE);
		}
	}
}
