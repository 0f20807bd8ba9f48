package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ETokenType;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;

/** Extracts the dependencies of PHP files on the known types their (qualified) names refer to. */
public class PhpDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** Constructor. */
	public PhpDependencyExtractor() {
		super(ETokenType.SCOPE);
	}
}
