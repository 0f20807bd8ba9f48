package org.solmerio.engine.index.dependencies.python;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of Python files on the known types their (qualified) names refer to. */
public class PythonDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public PythonDependencyExtractor() {
		super(ETokenType.DOT);
	}
}
