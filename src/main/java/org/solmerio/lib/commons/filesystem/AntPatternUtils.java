package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;

/**
 * Converts ant patterns into regular expressions. In an ant pattern "**" matches any number of
 * path segments (including none), "*" matches any characters within one segment and "?" one
 * character within a segment. Backslashes are treated as slashes.
 */
public class AntPatternUtils {

	/** Returns the regular expression that matches the same paths as the ant pattern. */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		String pattern = antPattern.replace('\\', '/');
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char character = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (character == '*') {
				regex.append("[^/]*");
				i++;
			} else if (character == '?') {
				regex.append("[^/]");
				i++;
			} else {
				regex.append(Pattern.quote(String.valueOf(character)));
				i++;
			}
		}
		int flags = 0;
		if (!caseSensitive) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(regex.toString(), flags);
	}
}
