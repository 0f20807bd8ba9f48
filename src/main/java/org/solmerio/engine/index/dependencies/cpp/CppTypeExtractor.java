package org.solmerio.engine.index.dependencies.cpp;

import org.solmerio.engine.index.dependencies.ShallowParsedTypeExtractorBase;

/** Extracts the types (classes, interfaces, ...) of C++ files, qualified by their enclosing scopes. */
public class CppTypeExtractor extends ShallowParsedTypeExtractorBase {

	/** Constructor. */
	public CppTypeExtractor() {
		super("::");
	}
}
