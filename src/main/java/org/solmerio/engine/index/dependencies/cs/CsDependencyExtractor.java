package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of C# files on the known types their (qualified) names refer to. */
public class CsDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public CsDependencyExtractor() {
		super(ETokenType.DOT);
	}
}
