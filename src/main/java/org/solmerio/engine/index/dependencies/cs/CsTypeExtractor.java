package org.solmerio.engine.index.dependencies.cs;

import org.solmerio.engine.index.dependencies.ShallowParsedTypeExtractorBase;

/** Extracts the types (classes, interfaces, ...) of C# files, qualified by their enclosing scopes. */
public class CsTypeExtractor extends ShallowParsedTypeExtractorBase {

	/** Constructor. */
	public CsTypeExtractor() {
		super(".");
	}
}
