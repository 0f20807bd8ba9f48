package org.solmerio.engine.persistence.store;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A key/value store with byte array keys and values. Keys are ordered lexicographically by their
 * unsigned bytes, which scans by range and prefix follow.
 */
public interface IStore {

	/** Returns the value stored for the key, or <code>null</code> if there is none. */
	byte[] get(byte[] key) throws StorageException;

	/**
	 * Returns the values stored for the keys, in the order of the keys. Missing values are
	 * <code>null</code> in the result.
	 */
	List<byte[]> get(List<byte[]> keys) throws StorageException;

	/** Stores the value for the key, replacing any former value. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Stores all the key/value pairs. */
	void put(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes the value stored for the key (if any). */
	void remove(byte[] key) throws StorageException;

	/** Removes the values stored for the keys. */
	void remove(List<byte[]> keys) throws StorageException;

	/** Removes all entries whose key starts with the prefix. */
	void removeByPrefix(byte[] prefix) throws StorageException;

	/**
	 * Passes all entries whose key is at least beginKey and less than endKey to the callback. A
	 * <code>null</code> bound is open.
	 */
	void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Passes all entries whose key starts with the prefix to the callback. */
	void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/** Passes all entries whose key starts with any of the prefixes to the callback. */
	void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException;

	/**
	 * Like {@link #scan(byte[], byte[], IKeyValueCallback)}, but passes only the keys (the value is
	 * <code>null</code>).
	 */
	void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Like {@link #scan(byte[], IKeyValueCallback)}, but passes only the keys (the value is <code>null</code>). */
	void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/**
	 * Returns a lock that is shared by all users of this store (also on other server instances,
	 * for distributed stores). The suffix distinguishes locks within the store.
	 */
	Lock obtainLock(String suffix);

	/** Returns the given capability (if present) for this store. */
	<T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability);
}
