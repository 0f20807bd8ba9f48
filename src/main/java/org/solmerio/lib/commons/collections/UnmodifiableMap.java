package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A read-only view of a map. All modifying methods throw {@link UnsupportedOperationException}.
 *
 * @param <K>
 *            type of the keys
 * @param <V>
 *            type of the values
 */
public class UnmodifiableMap<K, V> implements Map<K, V>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The read-only view of the wrapped map. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<? extends K, ? extends V> map) {
		if (map == null) {
			throw new IllegalArgumentException("Underlying map may not be null!");
		}
		this.map = Collections.unmodifiableMap(map);
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return map.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	/** {@inheritDoc} */
	@Override
	public V get(Object key) {
		return map.get(key);
	}

	/** Returns a read-only view of the keys. */
	@Override
	public UnmodifiableSet<K> keySet() {
		return new UnmodifiableSet<>(map.keySet());
	}

	/** Returns a read-only view of the values. */
	@Override
	public UnmodifiableCollection<V> values() {
		return new UnmodifiableCollection<>(map.values());
	}

	/** Returns a read-only view of the entries. */
	@Override
	public UnmodifiableSet<Entry<K, V>> entrySet() {
		return new UnmodifiableSet<>(map.entrySet());
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof UnmodifiableMap) {
			return map.equals(((UnmodifiableMap<?, ?>) obj).map);
		}
		return map.equals(obj);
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
