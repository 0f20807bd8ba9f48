package org.solmerio.engine.index.dependencies.hana_view;

import org.solmerio.engine.index.dependencies.FileNameTypeExtractorBase;

/** Extracts the type of a HANA view file: the view named after the file. */
public class HanaViewTypeExtractor extends FileNameTypeExtractorBase {
	// the type is named after the file
}
