package org.solmerio.engine.index.core.path_lookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * An {@link IMatchingPathsLookup} over uniform paths held in memory, indexed by their last segment. A path matches
 * a suffix if it equals the suffix or ends with '/' and the suffix.
 */
public class PreloadedMatchingPathsLookup implements IMatchingPathsLookup {

	/** The uniform paths by their last segment. */
	private final ListMap<String, String> pathsByLastSegment = new ListMap<>();

	/** Constructor. */
	public PreloadedMatchingPathsLookup(Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			pathsByLastSegment.add(lastSegment(uniformPath), uniformPath);
		}
	}

	/** Returns all uniform paths that end with the given path suffix. */
	public Collection<String> lookupAllPaths(String suffix) {
		String normalizedSuffix = normalize(suffix);
		List<String> result = new ArrayList<>();
		for (String uniformPath : pathsByLastSegment.getCollectionOrEmpty(lastSegment(normalizedSuffix))) {
			if (uniformPath.equals(normalizedSuffix) || uniformPath.endsWith("/" + normalizedSuffix)) {
				result.add(uniformPath);
			}
		}
		return result;
	}

	/**
	 * Returns the uniform path matching the longest suffix of the report path, if exactly one plausible path matches
	 * that suffix. Shorter suffixes are tried while no plausible path matches.
	 */
	@Override
	public Optional<String> lookupBestPath(String pathFromReport, Predicate<String> plausibilityCheck) {
		String suffix = normalize(pathFromReport);
		while (!suffix.isEmpty()) {
			List<String> plausible = new ArrayList<>();
			for (String candidate : lookupAllPaths(suffix)) {
				if (plausibilityCheck.test(candidate)) {
					plausible.add(candidate);
				}
			}
			if (plausible.size() == 1) {
				return Optional.of(plausible.get(0));
			}
			if (plausible.size() > 1) {
				return Optional.empty();
			}
			int separator = suffix.indexOf('/');
			suffix = separator < 0 ? "" : suffix.substring(separator + 1);
		}
		return Optional.empty();
	}

	/** Turns backslashes into slashes and strips leading and trailing slashes. */
	private static String normalize(String path) {
		String normalized = path.replace('\\', '/');
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** Returns the part of the path after the last slash. */
	private static String lastSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
