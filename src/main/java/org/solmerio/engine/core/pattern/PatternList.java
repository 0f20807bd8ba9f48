package org.solmerio.engine.core.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of regular expressions.
 */
public class PatternList extends ArrayList<Pattern> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Returns whether any of the patterns matches the whole text. */
	public boolean matchesAny(String text) {
		for (Pattern pattern : this) {
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}

	/** Returns the regular expressions of the patterns. */
	public List<String> asStringList() {
		List<String> result = new ArrayList<>();
		for (Pattern pattern : this) {
			result.add(pattern.pattern());
		}
		return result;
	}
}
