package org.solmerio.engine.persistence.store.readcache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage system that caches the values read by key (including missing values) from the stores of
 * another storage system, so repeated reads (e.g. within one service call) do not reach the
 * storage. Writes through this storage system update the cache; scans are not cached.
 */
public class ReadCachingStorageSystem implements IStorageSystem {

	/** Maximal number of values cached per store. */
	private static final int MAX_CACHED_VALUES_PER_STORE = 10_000;

	/** The storage system read from. */
	private final IStorageSystem delegate;

	/** The stores opened so far, by name. */
	private final Map<String, ReadCachingStore> stores = new HashMap<>();

	/** Constructor. */
	public ReadCachingStorageSystem(IStorageSystem delegate) {
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStore openStore(String storeName) throws StorageException {
		ReadCachingStore store = stores.get(storeName);
		if (store == null) {
			store = new ReadCachingStore(delegate.openStore(storeName));
			stores.put(storeName, store);
		}
		return store;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		stores.remove(storeName);
		delegate.removeStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		delegate.close();
	}

	/** Store caching the values read by key. */
	private static class ReadCachingStore implements IStore {

		/** The store read from. */
		private final IStore store;

		/** The cached values (null for missing ones), least recently used first. */
		private final Map<ByteBuffer, Optional<byte[]>> cache = new LinkedHashMap<>(16, 0.75f, true) {

			/** Version for serialization. */
			private static final long serialVersionUID = 1L;

			/** {@inheritDoc} */
			@Override
			protected boolean removeEldestEntry(Map.Entry<ByteBuffer, Optional<byte[]>> eldest) {
				return size() > MAX_CACHED_VALUES_PER_STORE;
			}
		};

		/** Constructor. */
		private ReadCachingStore(IStore store) {
			this.store = store;
		}

		/** Returns the cache key of the key. */
		private static ByteBuffer cacheKey(byte[] key) {
			return ByteBuffer.wrap(key.clone());
		}

		/** Returns a copy of the cached value. */
		private static byte[] copy(Optional<byte[]> value) {
			return value.map(byte[]::clone).orElse(null);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized byte[] get(byte[] key) throws StorageException {
			Optional<byte[]> cached = cache.get(ByteBuffer.wrap(key));
			if (cached != null) {
				return copy(cached);
			}
			byte[] value = store.get(key);
			cache.put(cacheKey(key), Optional.ofNullable(value).map(byte[]::clone));
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public synchronized List<byte[]> get(List<byte[]> keys) throws StorageException {
			List<byte[]> missingKeys = new ArrayList<>();
			for (byte[] key : keys) {
				if (!cache.containsKey(ByteBuffer.wrap(key))) {
					missingKeys.add(key);
				}
			}
			if (!missingKeys.isEmpty()) {
				List<byte[]> values = store.get(missingKeys);
				for (int i = 0; i < missingKeys.size(); i++) {
					cache.put(cacheKey(missingKeys.get(i)), Optional.ofNullable(values.get(i)).map(byte[]::clone));
				}
			}
			List<byte[]> result = new ArrayList<>(keys.size());
			for (byte[] key : keys) {
				Optional<byte[]> cached = cache.get(ByteBuffer.wrap(key));
				if (cached == null) {
					result.add(store.get(key));
				} else {
					result.add(copy(cached));
				}
			}
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void put(byte[] key, byte[] value) throws StorageException {
			cache.remove(ByteBuffer.wrap(key));
			store.put(key, value);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			for (int i = 0; i < keysValues.size(); i++) {
				cache.remove(ByteBuffer.wrap(keysValues.getFirst(i)));
			}
			store.put(keysValues);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void remove(byte[] key) throws StorageException {
			cache.remove(ByteBuffer.wrap(key));
			store.remove(key);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void remove(List<byte[]> keys) throws StorageException {
			for (byte[] key : keys) {
				cache.remove(ByteBuffer.wrap(key));
			}
			store.remove(keys);
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void removeByPrefix(byte[] prefix) throws StorageException {
			cache.clear();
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
	}
}
