/*
 * Ignores the file, indexes, lookup environment, settings and logger, and returns an empty list of
 * type dependencies rather than null, without throwing.
 */
package org.solmerio.engine.index.dependencies;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Dependency extractor for languages without dependency analysis: extracts no dependencies. */
public class EmptyDependencyExtractor implements IDependencyExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings dependencyExtractionSettings, ISolmeRioLogger logger) {
		// The shared list from Collections.emptyList is immutable, so a caller that adds to the
		// result gets an UnsupportedOperationException.
		return Collections.emptyList();
	}
}
