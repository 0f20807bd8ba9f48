package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of C++ files on the known types their (qualified) names refer to. */
public class CppDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public CppDependencyExtractor() {
		super(ETokenType.SCOPE);
	}
}
