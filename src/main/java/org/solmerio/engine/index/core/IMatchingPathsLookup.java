package org.solmerio.engine.index.core;

import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Looks up the uniform paths that match a path found in an external report (e.g. a coverage report), where the
 * report path may carry a different prefix than the uniform path.
 */
public interface IMatchingPathsLookup {

	/**
	 * Returns the best uniform path matching the given path from a report, considering only candidates that pass
	 * the given plausibility check, or an empty value if no plausible candidate matches.
	 */
	Optional<String> lookupBestPath(String pathFromReport, Predicate<String> plausibilityCheck) throws StorageException;
}
