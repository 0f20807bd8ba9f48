package org.solmerio.engine.index.dependencies.java;

import org.solmerio.engine.index.dependencies.ShallowParsedTypeExtractorBase;

/** Extracts the types (classes, interfaces, ...) of Java files, qualified by their enclosing scopes. */
public class JavaTypeExtractor extends ShallowParsedTypeExtractorBase {

	/** Constructor. */
	public JavaTypeExtractor() {
		super(".");
	}
}
