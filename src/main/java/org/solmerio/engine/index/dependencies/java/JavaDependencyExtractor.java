package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of Java files on the known types their (qualified) names refer to. */
public class JavaDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public JavaDependencyExtractor() {
		super(ETokenType.DOT);
	}
}
