/*
 * Keeps all entries of a store in a single RocksDB database and maps each store operation onto
 * RocksDB calls. Every data path first checks that the owning provider has not shut down, then
 * turns any RocksDBException into a StorageException. Range, prefix and key-only scans all go
 * through iterate, which seeks to the begin key and walks forward until the exclusive end key.
 * Multi-key writes and removals are collected in a WriteBatch and applied with one write call.
 * Locks are plain in-memory ReentrantLocks kept per suffix in this object, not in the database.
 */
package org.solmerio.engine.persistence.store.rocksdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** {@link IStore} holding all entries of a RocksDB database. */
public class RocksDBStore implements IStore {

	/** The database. */
	private final RocksDB db;

	/** The provider owning the database; used to reject access after shutdown. */
	private final SingleStoreStorageSystemProviderBase provider;

	/** The locks of this store by suffix. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** Constructor. */
	public RocksDBStore(RocksDB db, SingleStoreStorageSystemProviderBase provider) {
		this.db = db;
		this.provider = provider;
	}

	/** Throws if the provider was shut down (the database is closed then). */
	private void checkOpen() throws StorageException {
		// removeByPrefix and the scans do not check this themselves; they reach it through iterate
		// and remove.
		if (provider.isShutdown()) {
			throw new StorageException("Storage system is already shut down!");
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		checkOpen();
		try {
			// RocksDB returns null when the key is absent, and that null goes straight back to the
			// caller.
			return db.get(key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		checkOpen();
		// An empty request returns a new empty list without calling RocksDB.
		if (keys.isEmpty()) {
			return new ArrayList<>();
		}
		try {
			// Values come back in the same order as the keys, with null for each missing key, and
			// are copied into an ArrayList the caller may modify.
			return new ArrayList<>(db.multiGetAsList(keys));
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		checkOpen();
		try {
			// A null value deletes the key, the same rule the batch put applies per pair.
			if (value == null) {
				db.delete(key);
			} else {
				db.put(key, value);
			}
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		checkOpen();
		// try-with-resources frees the native batch and options even if the write fails; the
		// default write options are used.
		try (WriteBatch batch = new WriteBatch(); WriteOptions options = new WriteOptions()) {
			for (int i = 0; i < keysValues.size(); i++) {
				if (keysValues.getSecond(i) == null) {
					batch.delete(keysValues.getFirst(i));
				} else {
					batch.put(keysValues.getFirst(i), keysValues.getSecond(i));
				}
			}
			// All puts and deletes in the batch are applied together in one write.
			db.write(options, batch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		checkOpen();
		try {
			db.delete(key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		checkOpen();
		try (WriteBatch batch = new WriteBatch(); WriteOptions options = new WriteOptions()) {
			for (byte[] key : keys) {
				batch.delete(key);
			}
			db.write(options, batch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Keys are gathered by a full keys-only scan before anything is deleted, so nothing is
		// removed while the iterator is open; the scan and the batch delete are two separate
		// operations.
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/** Iterates over the keys from beginKey (inclusive) to endKey (exclusive); null bounds are open. */
	private void iterate(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		checkOpen();
		// Total order seek keeps range scans correct when a prefix extractor is configured.
		try (ReadOptions options = new ReadOptions().setTotalOrderSeek(true);
				RocksIterator iterator = db.newIterator(options)) {
			if (beginKey == null) {
				iterator.seekToFirst();
			} else {
				// seek lands on the first key at or after beginKey, so a missing begin key simply
				// starts at its successor.
				iterator.seek(beginKey);
			}
			while (iterator.isValid()) {
				byte[] key = iterator.key();
				// The end key is exclusive: with end {0x05}, key {0x04, 0xFF} is delivered but
				// {0x05, 0x00} stops the loop, since the unsigned comparison treats 0xFF as 255,
				// not -1.
				if (endKey != null && Arrays.compareUnsigned(key, endKey) >= 0) {
					break;
				}
				byte[] value = null;
				if (withValues) {
					// Key-only scans never fetch the value from the iterator.
					value = iterator.value();
				}
				callback.callback(key, value);
				iterator.next();
			}
			// isValid turning false can mean either the end of the data or an error, so status is
			// checked afterwards to tell the two apart.
			checkStatus(iterator);
		}
	}

	/** Throws the error that ended the iteration early, if any. */
	static void checkStatus(RocksIterator iterator) throws StorageException {
		try {
			iterator.status();
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		iterate(beginKey, endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		// A prefix scan is the range from the prefix up to the exclusive end key that StorageUtils
		// derives from it.
		iterate(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			// Each prefix is scanned on its own and in list order, so overlapping prefixes deliver
			// the same entries more than once.
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		iterate(beginKey, endKey, callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		iterate(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		// The same suffix always returns the same lock object from this instance's map.
		return locks.computeIfAbsent(suffix, key -> new ReentrantLock());
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// No storage capabilities are offered, so callers always get an empty result.
		return Optional.empty();
	}
}
