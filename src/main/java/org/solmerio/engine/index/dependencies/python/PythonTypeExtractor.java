package org.solmerio.engine.index.dependencies.python;

import org.solmerio.engine.index.dependencies.ShallowParsedTypeExtractorBase;

/** Extracts the types (classes, interfaces, ...) of Python files, qualified by their enclosing scopes. */
public class PythonTypeExtractor extends ShallowParsedTypeExtractorBase {

	/** Constructor. */
	public PythonTypeExtractor() {
		super(".");
	}
}
