package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to lists of values. Keys keep the order in which they were first added.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 */
public class ListMap<K, V> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The lists by key. */
	private final Map<K, List<V>> map = new LinkedHashMap<>();

	/** Creates an empty map. */
	public ListMap() {
		// empty
	}

	/** Creates a map holding the values of the other map. */
	public ListMap(ListMap<? extends K, ? extends V> other) {
		addAll(other);
	}

	/** Creates a map holding the values for the key. */
	public static <K, V> ListMap<K, V> of(K key, Collection<? extends V> values) {
		ListMap<K, V> result = new ListMap<>();
		result.addAll(key, values);
		return result;
	}

	/**
	 * Creates a map from alternating keys and values: the first element is a key, the second its
	 * value, and so on.
	 */
	@SafeVarargs
	public static <T> ListMap<T, T> of(T... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Expected an even number of keys and values");
		}
		ListMap<T, T> result = new ListMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}

	/** Adds the value to the list of the key. Returns true, as a list always takes the value. */
	public boolean add(K key, V value) {
		return getOrCreateCollection(key).add(value);
	}

	/** Adds the values to the list of the key. The list is created even for no values. */
	public void addAll(K key, Collection<? extends V> values) {
		getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the other map. */
	public void addAll(ListMap<? extends K, ? extends V> other) {
		for (Map.Entry<? extends K, ? extends List<? extends V>> entry : other.map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the list of the key, creating it if needed. */
	private List<V> getOrCreateCollection(K key) {
		return map.computeIfAbsent(key, k -> new ArrayList<>());
	}

	/** Returns the list of the key, or null if the key has none. */
	public List<V> getCollection(K key) {
		return map.get(key);
	}

	/** Returns the list of the key, or an empty list if the key has none. */
	public List<V> getCollectionOrEmpty(K key) {
		List<V> result = map.get(key);
		if (result == null) {
			return CollectionUtils.emptyList();
		}
		return result;
	}

	/** Returns the list of the key, or the given default if the key has none. */
	public List<V> getCollectionOrElse(K key, List<V> defaultValue) {
		List<V> result = map.get(key);
		if (result == null) {
			return defaultValue;
		}
		return result;
	}

	/** Returns a new map from the keys to arrays of the given element type holding their values. */
	public Map<K, V[]> collectionsToArrays(Class<V> type) {
		Map<K, V[]> result = new LinkedHashMap<>();
		for (Map.Entry<K, List<V>> entry : map.entrySet()) {
			result.put(entry.getKey(), CollectionUtils.toArray(entry.getValue(), type));
		}
		return result;
	}

	/** Removes the value from the list of the key. Returns whether it was there. */
	public boolean remove(K key, V value) {
		List<V> list = map.get(key);
		return list != null && list.remove(value);
	}

	/** Returns the keys. */
	public UnmodifiableSet<K> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Returns a new list of all values of all keys. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		for (List<V> list : map.values()) {
			result.addAll(list);
		}
		return result;
	}

	/** Returns the entries of keys and their lists. */
	public Set<Map.Entry<K, List<V>>> entrySet() {
		return map.entrySet();
	}

	/** Returns the lists of all keys. */
	public Collection<List<V>> values() {
		return map.values();
	}

	/** Returns the number of keys. */
	public int size() {
		return map.size();
	}

	/** Returns whether there are no keys. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes all keys and values. */
	public void clear() {
		map.clear();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ListMap && map.equals(((ListMap<?, ?>) obj).map);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return map.toString();
	}
}
