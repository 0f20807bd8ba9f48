package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Extracts the dependencies of the types defined in a file to other types. */
public interface IDependencyExtractor {

	/**
	 * Returns the dependencies of the types in the given file. Referenced types are resolved against the given
	 * environment; the indexes give access to further data of the project (e.g. other files).
	 */
	List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings dependencyExtractionSettings, ISolmeRioLogger logger)
			throws SolmeRioException;
}
