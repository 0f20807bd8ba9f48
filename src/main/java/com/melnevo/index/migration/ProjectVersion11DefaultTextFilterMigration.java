package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Completes the "Text filter" option of each connector of the given type: a connector without the option gets an
 * empty one, and an option entry without value gets the empty value.
 */
public class ProjectVersion11DefaultTextFilterMigration extends ConnectorMigrationBase {

	/** The default text filters for ABAP AMDP methods (see {@link ProjectVersion10AbapAmdpDefaultTextFilters}). */
	public static final String[] DEFAULT_AMDP_TEXT_FILTERS =
			ProjectVersion10AbapAmdpDefaultTextFilters.DEFAULT_AMDP_TEXT_FILTERS;

	/** The name of the option. */
	private static final String TEXT_FILTER_OPTION = "Text filter";

	/** Constructor. */
	public ProjectVersion11DefaultTextFilterMigration(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(Document document, Element connector) {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement == null) {
			return;
		}
		Element entry = getEntryElement(optionsElement, TEXT_FILTER_OPTION);
		if (entry == null) {
			addEntry(optionsElement, TEXT_FILTER_OPTION, "");
		} else if (getEntryValue(entry) == null) {
			setEntryValue(entry, "");
		}
	}
}
