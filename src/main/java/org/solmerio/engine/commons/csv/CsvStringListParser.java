package org.solmerio.engine.commons.csv;

import java.util.List;

/** A CSV parser that gives each row as the list of its fields. */
public class CsvStringListParser extends CSVParserBase<List<String>> {

	/** Constructor. */
	public CsvStringListParser(Configuration configuration) {
		super(configuration);
	}

	/** Returns the fields as they are. */
	@Override
	protected List<String> convertRow(List<String> fields) {
		return fields;
	}
}
