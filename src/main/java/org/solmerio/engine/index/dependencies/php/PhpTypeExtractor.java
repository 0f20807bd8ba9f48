package org.solmerio.engine.index.dependencies.php;

import org.solmerio.engine.index.dependencies.ShallowParsedTypeExtractorBase;

/** Extracts the types (classes, interfaces, ...) of PHP files, qualified by their enclosing scopes. */
public class PhpTypeExtractor extends ShallowParsedTypeExtractorBase {

	/** Constructor. */
	public PhpTypeExtractor() {
		super(".");
	}
}
