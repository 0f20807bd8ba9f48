package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for indexes mapping string keys to values. Subclasses define how values are
 * converted to and from bytes.
 */
public abstract class ValueIndexBase<T> extends IndexBase {

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
	}

	/** Converts a value to bytes. */
	protected abstract byte[] valueToByteArray(T value) throws StorageException;

	/** Converts bytes written by {@link #valueToByteArray(Object)} back to a value. */
	protected abstract T byteArrayToValue(byte[] bytes) throws StorageException;

	/** Converts bytes to a value; <code>null</code> stays <code>null</code>. */
	private T toValue(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		return byteArrayToValue(bytes);
	}

	/** Returns the value stored for the key, or <code>null</code>. */
	public T getValue(String key) throws StorageException {
		return toValue(store.getWithString(key));
	}

	/** Returns the values stored for the keys, in the order of the keys (<code>null</code> for missing ones). */
	public List<T> getValues(List<String> keys) throws StorageException {
		List<byte[]> rawValues = store.getWithStrings(keys);
		List<T> values = new ArrayList<>(rawValues.size());
		for (byte[] rawValue : rawValues) {
			values.add(toValue(rawValue));
		}
		return values;
	}

	/**
	 * Returns the values stored for the keys, in the order of the keys. If forceExistence is set, a
	 * {@link StorageException} is thrown if a value is missing; otherwise missing values are
	 * <code>null</code>.
	 */
	public List<T> getValues(List<String> keys, boolean forceExistence) throws StorageException {
		List<T> values = getValues(keys);
		if (forceExistence) {
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) == null) {
					throw new StorageException("No value stored for key " + keys.get(i));
				}
			}
		}
		return values;
	}

	/** Returns whether a value is stored for the key. */
	public boolean hasValue(String key) throws StorageException {
		return store.getWithString(key) != null;
	}

	/** Stores the value for the key. */
	public void setValue(String key, T value) throws StorageException {
		store.putWithString(key, valueToByteArray(value));
	}

	/** Stores the values for the keys. */
	public void setValues(PairList<String, T> keysAndValues) throws StorageException {
		PairList<String, byte[]> rawEntries = new PairList<>(keysAndValues.size());
		for (int i = 0; i < keysAndValues.size(); i++) {
			rawEntries.add(keysAndValues.getFirst(i), valueToByteArray(keysAndValues.getSecond(i)));
		}
		store.putWithStrings(rawEntries);
	}

	/**
	 * Stores the value for the key. If a value is stored already, the merge function combines the
	 * stored value (first argument) with the new one.
	 */
	public void setOrMergeValue(String key, T value, BinaryOperator<T> mergeFunction) throws StorageException {
		PairList<String, T> keysAndValues = new PairList<>();
		keysAndValues.add(key, value);
		setOrMergeValues(keysAndValues, mergeFunction);
	}

	/** Like {@link #setOrMergeValue(String, Object, BinaryOperator)} for several keys. */
	public void setOrMergeValues(PairList<String, T> keysAndValues, BinaryOperator<T> mergeFunction)
			throws StorageException {
		List<T> storedValues = getValues(keysAndValues.extractFirstList());
		PairList<String, T> mergedValues = new PairList<>(keysAndValues.size());
		for (int i = 0; i < keysAndValues.size(); i++) {
			T value = keysAndValues.getSecond(i);
			T storedValue = storedValues.get(i);
			if (storedValue != null) {
				value = mergeFunction.apply(storedValue, value);
			}
			mergedValues.add(keysAndValues.getFirst(i), value);
		}
		setValues(mergedValues);
	}

	/** Removes the value stored for the key. */
	public void removeValue(String key) throws StorageException {
		store.removeWithString(key);
	}

	/** Removes the values stored for the keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		store.removeWithStrings(new ArrayList<>(keys));
	}

	/** Removes all entries whose key starts with one of the prefixes. */
	public void removeEntriesStartingWith(List<String> prefixes) throws StorageException {
		for (String prefix : prefixes) {
			store.removeByPrefix(ConvenientStore.stringToBytes(prefix));
		}
	}

	/** Removes all entries. */
	public void removeAllEntries() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Returns all keys, ordered. */
	public List<String> getAllKeys() throws StorageException {
		return getKeysStartingWith("");
	}

	/** Returns all keys starting with the prefix, ordered. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> {
			synchronized (keys) {
				keys.add(ConvenientStore.bytesToString(key));
			}
		});
		return keys;
	}

	/** Returns all entries, ordered by key. */
	public PairList<String, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith("");
	}

	/** Returns all entries whose key starts with the prefix, ordered by key. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<byte[], byte[]> rawEntries = store.getEntriesStartingWith(prefix);
		PairList<String, T> entries = new PairList<>(rawEntries.size());
		for (int i = 0; i < rawEntries.size(); i++) {
			entries.add(ConvenientStore.bytesToString(rawEntries.getFirst(i)), toValue(rawEntries.getSecond(i)));
		}
		return entries;
	}

	/**
	 * Returns all entries whose key starts with one of the prefixes, ordered by key for each prefix in the order of
	 * the prefixes. An entry matching several prefixes is returned once per prefix.
	 */
	public PairList<String, T> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		PairList<String, T> entries = new PairList<>();
		for (String prefix : prefixes) {
			entries.addAll(getEntriesStartingWith(prefix));
		}
		return entries;
	}
}
