package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.TreeSet;

/** A set of strings that compares its elements ignoring case. */
public class CaseInsensitiveStringSet extends TreeSet<String> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Creates an empty set. */
	public CaseInsensitiveStringSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Creates a set holding the strings. */
	public CaseInsensitiveStringSet(Collection<String> strings) {
		this();
		addAll(strings);
	}

	/**
	 * Returns the element of the set that equals the string ignoring case, in the casing in which
	 * it was added, or null if there is none.
	 */
	public String get(String string) {
		String candidate = ceiling(string);
		if (candidate != null && candidate.equalsIgnoreCase(string)) {
			return candidate;
		}
		return null;
	}
}
