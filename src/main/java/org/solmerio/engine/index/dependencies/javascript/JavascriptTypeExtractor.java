package org.solmerio.engine.index.dependencies.javascript;

import org.solmerio.engine.index.dependencies.ShallowParsedTypeExtractorBase;

/** Extracts the types (classes, interfaces, ...) of JavaScript files, qualified by their enclosing scopes. */
public class JavascriptTypeExtractor extends ShallowParsedTypeExtractorBase {

	/** Constructor. */
	public JavascriptTypeExtractor() {
		super(".");
	}
}
