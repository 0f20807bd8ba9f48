package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Wrapper around an {@link IStore} that adds convenience methods, e.g. for string keys (encoded as
 * UTF-8), prefix queries and a pool of abbreviated strings.
 */
public class ConvenientStore implements IStore {

	/** Suffix of the lock used by {@link #performWithLock(IStoreOperation)}. */
	private static final String PERFORM_WITH_LOCK_SUFFIX = "__convenient_store_lock__";

	/** The wrapped store. */
	private final IStore store;

	/**
	 * Whether range queries (prefix scans) are expected on this store. This is a hint for the
	 * access pattern of the owning index.
	 */
	private boolean allowRangeQueries = true;

	/** The abbreviator of this store, created on first use. */
	private StorageStringAbbreviator abbreviator;

	/** Constructor. */
	public ConvenientStore(IStore store) {
		this.store = store;
	}

	/** Encodes a string key as UTF-8. */
	public static byte[] stringToBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes a UTF-8 encoded key. */
	public static String bytesToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Returns the value stored for the string key. */
	public byte[] getWithString(String key) throws StorageException {
		return store.get(stringToBytes(key));
	}

	/** Returns the values stored for the string keys, in the order of the keys. */
	public List<byte[]> getWithStrings(List<String> keys) throws StorageException {
		return store.get(toByteKeys(keys));
	}

	/** Stores the value for the string key. */
	public void putWithString(String key, byte[] value) throws StorageException {
		store.put(stringToBytes(key), value);
	}

	/** Stores the values for the string keys. */
	public void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> byteKeysValues = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			byteKeysValues.add(stringToBytes(keysValues.getFirst(i)), keysValues.getSecond(i));
		}
		store.put(byteKeysValues);
	}

	/** Removes the value stored for the string key. */
	public void removeWithString(String key) throws StorageException {
		store.remove(stringToBytes(key));
	}

	/** Removes the values stored for the string keys. */
	public void removeWithStrings(List<String> keys) throws StorageException {
		store.remove(toByteKeys(keys));
	}

	/** Encodes the string keys. */
	private static List<byte[]> toByteKeys(List<String> keys) {
		List<byte[]> byteKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			byteKeys.add(stringToBytes(key));
		}
		return byteKeys;
	}

	/** Returns all entries whose key starts with the string prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(stringToBytes(prefix));
	}

	/** Returns all entries whose key starts with the prefix, ordered by key. */
	public PairList<byte[], byte[]> getEntriesStartingWith(byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(prefix, (key, value) -> {
			synchronized (entries) {
				entries.add(key, value);
			}
		});
		return entries;
	}

	/** Passes all entries whose key starts with the string prefix to the callback. */
	public void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(stringToBytes(prefix), callback);
	}

	/** Passes all keys that start with the string prefix to the callback (the values are null). */
	public void scanKeys(String prefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(stringToBytes(prefix), callback);
	}

	/** Sets whether range queries (prefix scans) are expected on this store. */
	public void setAllowRangeQueries(boolean allowRangeQueries) {
		this.allowRangeQueries = allowRangeQueries;
	}

	/** Returns the abbreviator that maps strings to ints, persisted in this store. */
	public synchronized StorageStringAbbreviator getAbbreviator() {
		if (abbreviator == null) {
			abbreviator = new StorageStringAbbreviator(this);
		}
		return abbreviator;
	}

	/** Performs the operation while holding the lock of this store. */
	public void performWithLock(IStoreOperation operation) throws StorageException {
		Lock lock = store.obtainLock(PERFORM_WITH_LOCK_SUFFIX);
		lock.lock();
		try {
			operation.perform();
		} finally {
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return store.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return store.get(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		store.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		store.put(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		store.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		store.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		store.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		store.scan(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		store.scan(prefixes, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return store.obtainLock(suffix);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return store.getCapability(capability);
	}

	/** An operation on the store that may fail with a {@link StorageException}. */
	@FunctionalInterface
	public interface IStoreOperation {

		/** Performs the operation. */
		void perform() throws StorageException;
	}
}
