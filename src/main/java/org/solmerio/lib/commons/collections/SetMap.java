package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to sets of values. Keys keep the order in which they were first added.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 */
public class SetMap<K, V> implements Serializable, Iterable<Map.Entry<K, Set<V>>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The sets by key. */
	private final Map<K, Set<V>> map = new LinkedHashMap<>();

	/** Creates an empty map. */
	public SetMap() {
		// empty
	}

	/** Creates a map holding the values of all given maps. */
	@SafeVarargs
	public SetMap(SetMap<? extends K, ? extends V>... others) {
		for (SetMap<? extends K, ? extends V> other : others) {
			addAll(other);
		}
	}

	/** Adds the value to the set of the key. Returns whether it was new. */
	public boolean add(K key, V value) {
		return getOrCreateCollection(key).add(value);
	}

	/** Adds the values to the set of the key. The set is created even for no values. */
	public void addAll(K key, Collection<? extends V> values) {
		getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the other map. */
	public void addAll(SetMap<? extends K, ? extends V> other) {
		for (Map.Entry<? extends K, ? extends Set<? extends V>> entry : other.map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the set of the key, creating it if needed. */
	private Set<V> getOrCreateCollection(K key) {
		return map.computeIfAbsent(key, k -> new HashSet<>());
	}

	/** Returns the set of the key, or null if the key has none. */
	public Set<V> getCollection(K key) {
		return map.get(key);
	}

	/** Returns the set of the key, or an empty set if the key has none. */
	public Set<V> getCollectionOrEmpty(K key) {
		Set<V> result = map.get(key);
		if (result == null) {
			return CollectionUtils.emptySet();
		}
		return result;
	}

	/** Returns whether the set of the key contains the value. */
	public boolean contains(K key, V value) {
		Set<V> set = map.get(key);
		return set != null && set.contains(value);
	}

	/** Removes the value from the set of the key. Returns whether it was there. */
	public boolean remove(K key, V value) {
		Set<V> set = map.get(key);
		return set != null && set.remove(value);
	}

	/** Returns the keys. */
	public UnmodifiableSet<K> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Returns a new set of all values of all keys. */
	public Set<V> getValues() {
		Set<V> result = new HashSet<>();
		for (Set<V> set : map.values()) {
			result.addAll(set);
		}
		return result;
	}

	/** Returns the number of values of all keys. */
	public int getValueCount() {
		int count = 0;
		for (Set<V> set : map.values()) {
			count += set.size();
		}
		return count;
	}

	/** Returns a new map from each value to the keys whose sets hold it. */
	public SetMap<V, K> invert() {
		SetMap<V, K> result = new SetMap<>();
		for (Map.Entry<K, Set<V>> entry : map.entrySet()) {
			for (V value : entry.getValue()) {
				result.add(value, entry.getKey());
			}
		}
		return result;
	}

	/** Returns the entries of keys and their sets. */
	public Set<Map.Entry<K, Set<V>>> entrySet() {
		return map.entrySet();
	}

	/** Iterates over the entries of keys and their sets. */
	@Override
	public Iterator<Map.Entry<K, Set<V>>> iterator() {
		return map.entrySet().iterator();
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
		return obj instanceof SetMap && map.equals(((SetMap<?, ?>) obj).map);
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
