package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;

/** A key of a store given as string (e.g. a uniform path), comparable by its string. */
public class StorageKey implements Serializable, Comparable<StorageKey> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The key. */
	private final String key;

	/** Constructor. */
	public StorageKey(String key) {
		this.key = key;
	}

	/** Returns the key as string. */
	public String getAsString() {
		return key;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(StorageKey other) {
		return key.compareTo(other.key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey && key.equals(((StorageKey) other).key);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return key.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return key;
	}
}
