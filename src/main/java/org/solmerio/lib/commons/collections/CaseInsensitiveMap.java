package org.solmerio.lib.commons.collections;

import java.util.TreeMap;

/**
 * A map with string keys that compares its keys ignoring case.
 *
 * @param <V>
 *            type of the values
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Creates an empty map. */
	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
