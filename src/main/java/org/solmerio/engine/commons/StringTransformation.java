package org.solmerio.engine.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Transforms strings (such as branch names) by a list of regular expressions and their
 * replacements, applied one after the other.
 */
public class StringTransformation implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The expressions and their replacements, in the order they are applied. */
	private final List<Pair<Pattern, String>> transformations = new ArrayList<>();

	/** Creates a transformation from regular expressions and their replacements. */
	public StringTransformation(PairList<String, String> regexesAndReplacements) {
		for (Pair<String, String> entry : regexesAndReplacements) {
			transformations.add(new Pair<>(Pattern.compile(entry.getFirst()), entry.getSecond()));
		}
	}

	/** Returns whether there is any transformation; without one, strings stay as they are. */
	public boolean containsTransformations() {
		return !transformations.isEmpty();
	}

	/** Returns the string with all transformations applied. */
	public String apply(String string) {
		String result = string;
		for (Pair<Pattern, String> transformation : transformations) {
			result = transformation.getFirst().matcher(result).replaceAll(transformation.getSecond());
		}
		return result;
	}
}
