package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Decides whether paths are included by ant include and exclude patterns. A path is included if
 * it matches an include pattern (or there are none) and no exclude pattern. Matching is case
 * sensitive.
 */
public class IncludeExcludeAntPatternSupport {

	/** The include patterns as given. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The exclude patterns as given. */
	private final List<String> excludePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final List<Pattern> compiledIncludePatterns = new ArrayList<>();

	/** The compiled exclude patterns. */
	private final List<Pattern> compiledExcludePatterns = new ArrayList<>();

	/** Adds an include pattern. */
	public void addIncludePattern(String antPattern) {
		includePatterns.add(antPattern);
		compiledIncludePatterns.add(AntPatternUtils.convertPattern(antPattern, true));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String antPattern) {
		excludePatterns.add(antPattern);
		compiledExcludePatterns.add(AntPatternUtils.convertPattern(antPattern, true));
	}

	/** Returns the include patterns. */
	public UnmodifiableList<String> getIncludePatterns() {
		return CollectionUtils.asUnmodifiable(includePatterns);
	}

	/** Returns the exclude patterns. */
	public UnmodifiableList<String> getExcludePatterns() {
		return CollectionUtils.asUnmodifiable(excludePatterns);
	}

	/**
	 * Returns whether the path matches an include pattern (or there are none) and no exclude
	 * pattern. Backslashes in the path count as slashes.
	 */
	public boolean isIncluded(String path) {
		String normalizedPath = path.replace('\\', '/');
		if (matchesAny(compiledExcludePatterns, normalizedPath)) {
			return false;
		}
		return compiledIncludePatterns.isEmpty() || matchesAny(compiledIncludePatterns, normalizedPath);
	}

	/** Returns whether the path matches one of the patterns. */
	private static boolean matchesAny(List<Pattern> patterns, String path) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(path).matches()) {
				return true;
			}
		}
		return false;
	}
}
