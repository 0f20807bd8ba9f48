package org.solmerio.engine.index.dependencies.hana_view;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of HANA view files on the known types their (qualified) names refer to. */
public class HanaViewDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public HanaViewDependencyExtractor() {
		super(ETokenType.DOT);
	}
}
