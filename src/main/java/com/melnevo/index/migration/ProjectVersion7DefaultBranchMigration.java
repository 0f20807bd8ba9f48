package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the "Default branch name" option to each connector of the given type. The option takes the value of the
 * connector's existing branch option (whose name differs between connector types, e.g. "Main branch" for TFS).
 */
public class ProjectVersion7DefaultBranchMigration extends ConnectorMigrationBase {

	/** The name of the added option. */
	private static final String DEFAULT_BRANCH_OPTION = "Default branch name";

	/** The name of the existing branch option of the connector type. */
	private final String branchOptionName;

	/** Constructor. */
	public ProjectVersion7DefaultBranchMigration(String connectorType, String branchOptionName) {
		super(connectorType);
		this.branchOptionName = branchOptionName;
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(Document document, Element connector) {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement == null || getEntryElement(optionsElement, DEFAULT_BRANCH_OPTION) != null) {
			return;
		}
		String branchName = "";
		Element branchEntry = getEntryElement(optionsElement, branchOptionName);
		if (branchEntry != null && getEntryValue(branchEntry) != null) {
			branchName = getEntryValue(branchEntry);
		}
		addEntry(optionsElement, DEFAULT_BRANCH_OPTION, branchName);
	}
}
