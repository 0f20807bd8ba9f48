package org.solmerio.engine.persistence.store.mem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link IStore} that keeps its entries in memory, ordered by the unsigned bytes of the keys.
 * Keys and values are copied on the way in and out, so callers can't change stored data.
 */
public class InMemoryStore implements IStore {

	/** The entries, ordered by key. */
	private final ConcurrentSkipListMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(Arrays::compareUnsigned);

	/** The locks of this store by suffix. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** Creates an empty store. */
	public InMemoryStore() {
		// empty
	}

	/** Creates a store holding a copy of the entries of the given store. */
	public InMemoryStore(InMemoryStore other) {
		entries.putAll(other.entries);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) {
		return copy(entries.get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) {
		if (value == null) {
			entries.remove(key);
			return;
		}
		entries.put(copy(key), copy(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) {
		entries.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) {
		for (byte[] key : keys) {
			entries.remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) {
		prefixRange(prefix).clear();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		scanMap(range(beginKey, endKey), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) {
		scanMap(prefixRange(prefix), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		scanMap(range(beginKey, endKey), callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) {
		scanMap(prefixRange(prefix), callback, false);
	}

	/** Passes the entries of the map to the callback, with or without the values. */
	private static void scanMap(Map<byte[], byte[]> map, IKeyValueCallback callback, boolean withValues) {
		for (Map.Entry<byte[], byte[]> entry : map.entrySet()) {
			byte[] value = null;
			if (withValues) {
				value = copy(entry.getValue());
			}
			callback.callback(copy(entry.getKey()), value);
		}
	}

	/** Returns the view of the entries whose key starts with the prefix. */
	private NavigableMap<byte[], byte[]> prefixRange(byte[] prefix) {
		return range(prefix, StorageUtils.generatePrefixEndKey(prefix));
	}

	/** Returns the view of the entries from beginKey (inclusive) to endKey (exclusive); null bounds are open. */
	private NavigableMap<byte[], byte[]> range(byte[] beginKey, byte[] endKey) {
		if (beginKey == null && endKey == null) {
			return entries;
		}
		if (beginKey == null) {
			return entries.headMap(endKey, false);
		}
		if (endKey == null) {
			return entries.tailMap(beginKey, true);
		}
		if (Arrays.compareUnsigned(beginKey, endKey) >= 0) {
			return new ConcurrentSkipListMap<>(Arrays::compareUnsigned);
		}
		return entries.subMap(beginKey, true, endKey, false);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return locks.computeIfAbsent(suffix, key -> new ReentrantLock());
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}

	/** Returns the number of entries. */
	public int size() {
		return entries.size();
	}

	/** Returns the number of bytes used by keys and values. */
	public long getSizeInBytes() {
		long size = 0;
		for (Map.Entry<byte[], byte[]> entry : entries.entrySet()) {
			size += entry.getKey().length + entry.getValue().length;
		}
		return size;
	}

	/** Returns a copy of the array, or null for null. */
	private static byte[] copy(byte[] array) {
		if (array == null) {
			return null;
		}
		return array.clone();
	}
}
