package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migrates the connectors of the former type "Git Remote" (which is renamed to "Git" afterwards): the branch that a
 * connector without "Branch Name" option analyzed implicitly (master) is written as explicit option value.
 */
public class ProjectVersion4GitConnectorMigration extends ConnectorMigrationBase {

	/** The connector type before the rename. */
	private static final String GIT_REMOTE_CONNECTOR_TYPE = "Git Remote";

	/** The name of the branch option. */
	private static final String BRANCH_NAME_OPTION = "Branch Name";

	/** The branch used when no branch is given. */
	private static final String DEFAULT_BRANCH = "master";

	/** Constructor. */
	public ProjectVersion4GitConnectorMigration() {
		super(GIT_REMOTE_CONNECTOR_TYPE);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(Document document, Element connector) {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement != null && getEntryElement(optionsElement, BRANCH_NAME_OPTION) == null) {
			addEntry(optionsElement, BRANCH_NAME_OPTION, DEFAULT_BRANCH);
		}
	}
}
