package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides whether strings (such as branch names) are included by regular include and exclude
 * expressions. A string is included if it matches an include expression (or there are none) and
 * no exclude expression. An expression must match the whole string.
 */
public class IncludeExcludeRegexSupport {

	/** The include expressions. */
	private final List<Pattern> includePatterns = new ArrayList<>();

	/** The exclude expressions. */
	private final List<Pattern> excludePatterns = new ArrayList<>();

	/** Adds an include expression. */
	public void addIncludePattern(String regex) {
		includePatterns.add(Pattern.compile(regex));
	}

	/** Adds an exclude expression. */
	public void addExcludePattern(String regex) {
		excludePatterns.add(Pattern.compile(regex));
	}

	/** Returns whether the string matches an include expression (or there are none) and no exclude expression. */
	public boolean isIncluded(String string) {
		if (isExplicitlyExcluded(string)) {
			return false;
		}
		return includePatterns.isEmpty() || matchesAny(includePatterns, string);
	}

	/** Returns whether the string matches an exclude expression. */
	public boolean isExplicitlyExcluded(String string) {
		return matchesAny(excludePatterns, string);
	}

	/** Returns the include expressions. */
	public List<String> getIncludePatterns() {
		return includePatterns.stream().map(Pattern::pattern).toList();
	}

	/** Returns the exclude expressions. */
	public List<String> getExcludePatterns() {
		return excludePatterns.stream().map(Pattern::pattern).toList();
	}

	/** Returns whether the string matches one of the expressions. */
	private static boolean matchesAny(List<Pattern> patterns, String string) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(string).matches()) {
				return true;
			}
		}
		return false;
	}
}
