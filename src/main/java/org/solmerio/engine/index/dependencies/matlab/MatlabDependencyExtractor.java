package org.solmerio.engine.index.dependencies.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of Matlab files on the known types their (qualified) names refer to. */
public class MatlabDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public MatlabDependencyExtractor() {
		super(ETokenType.DOT);
	}
}
