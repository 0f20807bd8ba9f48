package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import java.util.stream.Stream;

import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds default text filters for ABAP AMDP methods to every connector that
 * includes ABAP files and has an empty text filter option. AMDP bodies are
 * written in SQLScript rather than ABAP, so they are filtered out together with
 * the AMDP-specific additions to the method headers.
 */

public class ProjectVersion10AbapAmdpDefaultTextFilters extends ConnectorMigrationBase {

	/** The text filters written to the connector, joined by line breaks. */
	public static final String[] DEFAULT_AMDP_TEXT_FILTERS = new String[] {
			"// AMDP bodies, since these are not implemented in ABAP, but SQLScript.",
			"(?i)(?s)(?<=\\smethod [^ ]{1\\,30} BY DATABASE (FUNCTION|PROCEDURE)"
					+ " FOR [^.]{1\\,500}\\.).*?(?=\\sendmethod\\s*\\.)",

			"// Additions to the method headers that are special to AMDPs",
			"(?i)(?s)(?<=\\smethod [^ ]{1\\,30}) BY DATABASE"
					+ " (FUNCTION|PROCEDURE) FOR [^.]{1\\,500}(?=\\.)" };

	/** Constructor. */
	public ProjectVersion10AbapAmdpDefaultTextFilters(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document, Element connector)
			throws MigrationException {
		// Connectors without an options element for this connector type are left unchanged.
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		if (optionsElement == null) {
			return;
		}

		// migrate only if ABAP is included.
		if (!includesAbap(optionsElement)) {
			return;
		}

		// only migrate when the text filter is missing.
		Element entry = getEntryElement(optionsElement, "Text filter");
		// Skips when there is no "Text filter" entry or it already holds a value, so existing
		// filters are never overwritten and no entry is created.
		if (entry == null || !StringUtils.isEmpty(getEntryValue(entry))) {
			return;
		}

		// Joined by line breaks, the four strings become four lines: each comment line is followed
		// by its regex.
		setEntryValue(entry, StringUtils.concat(DEFAULT_AMDP_TEXT_FILTERS,
				"\n"));
	}

	/** Returns whether the options element specifies that ABAP files are included. */
	private boolean includesAbap(Element optionsElement) {
		Element entry = getEntryElement(optionsElement, "Included file names");
		if (entry == null) {
			return false;
		}

		String includes = getEntryValue(entry);
		return Stream.of(includes.split("[,\\s\\n]+"))
				.anyMatch(s -> s.endsWith(".abap"));
	}
}
