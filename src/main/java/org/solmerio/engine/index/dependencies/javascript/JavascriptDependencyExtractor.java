package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of JavaScript files on the known types their (qualified) names refer to. */
public class JavascriptDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public JavascriptDependencyExtractor() {
		super(ETokenType.DOT);
	}
}
