package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map with two keys: a first key maps to a map from second keys to values.
 *
 * @param <K1>
 *            type of the first keys
 * @param <K2>
 *            type of the second keys
 * @param <V>
 *            type of the values
 */
public class TwoDimHashMap<K1, K2, V> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The second maps by first key. */
	private final Map<K1, Map<K2, V>> map = new HashMap<>();

	/** Sets the value for both keys. Returns the value they had before, or null. */
	public V putValue(K1 firstKey, K2 secondKey, V value) {
		return map.computeIfAbsent(firstKey, key -> new HashMap<>()).put(secondKey, value);
	}

	/** Returns the value for both keys, or null. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return null;
		}
		return secondMap.get(secondKey);
	}

	/** Returns the value for both keys, or the given default value if there is none. */
	public V getValueOrDefault(K1 firstKey, K2 secondKey, V defaultValue) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return defaultValue;
		}
		return secondMap.getOrDefault(secondKey, defaultValue);
	}

	/** Returns whether there is a value for both keys. */
	public boolean containsKey(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		return secondMap != null && secondMap.containsKey(secondKey);
	}

	/** Returns the first keys. */
	public UnmodifiableSet<K1> getFirstKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Returns the second keys for the first key (empty if it has none). */
	public UnmodifiableSet<K2> getSecondKeys(K1 firstKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(secondMap.keySet());
	}

	/** Returns the map from second keys to values for the first key, or null if it has none. */
	public Map<K2, V> getSecondMap(K1 firstKey) {
		return map.get(firstKey);
	}
}
