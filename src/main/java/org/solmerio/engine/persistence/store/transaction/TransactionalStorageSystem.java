package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Storage system whose stores are {@link TransactionalStore}s: all changes are kept back until
 * {@link #commit()} applies them to the underlying storage system, or {@link #rollback()} drops
 * them.
 */
public class TransactionalStorageSystem implements IStorageSystem {

	/** The storage system the changes are applied to. */
	private IStorageSystem delegate;

	/** Caches of the storage system, invalidated after each commit; may be <code>null</code>. */
	private final StorageSystemCacheProvider cacheProvider;

	/** Creates the overlay stores holding the pending changes. */
	private final IFactory<IStore, StorageException> overlayFactory;

	/** The stores opened so far, by name. */
	private final Map<String, TransactionalStore> stores = new HashMap<>();

	/** Whether all stores of the underlying system count as removed. */
	private boolean cleared = false;

	/** Creates a transactional storage system keeping its pending changes in memory. */
	public TransactionalStorageSystem(IStorageSystem delegate) {
		this(delegate, null, InMemoryStore::new);
	}

	/**
	 * Creates a transactional storage system keeping its pending changes in stores of the factory.
	 * The caches of the given provider (if not <code>null</code>) are invalidated on commit.
	 */
	public TransactionalStorageSystem(IStorageSystem delegate, StorageSystemCacheProvider cacheProvider,
			IFactory<IStore, StorageException> overlayFactory) {
		this.delegate = delegate;
		this.cacheProvider = cacheProvider;
		this.overlayFactory = overlayFactory;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStore openStore(String storeName) throws StorageException {
		TransactionalStore store = stores.get(storeName);
		if (store == null) {
			store = new TransactionalStore(delegate.openStore(storeName), overlayFactory.create());
			if (cleared) {
				store.clear();
			}
			stores.put(storeName, store);
		}
		return store;
	}

	/** Removes the store within the transaction: its entries are hidden and removed on commit. */
	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		((TransactionalStore) openStore(storeName)).clear();
	}

	/** Marks all stores (also those not opened yet) as removed within the transaction. */
	/* package */ synchronized void clear() throws StorageException {
		cleared = true;
		for (TransactionalStore store : stores.values()) {
			store.clear();
		}
	}

	/** Replaces the underlying storage system (e.g. after it was recreated). */
	/* package */ synchronized void replaceDelegate(IStorageSystem delegate) throws StorageException {
		this.delegate = delegate;
		for (Map.Entry<String, TransactionalStore> entry : stores.entrySet()) {
			entry.getValue().replaceDelegate(delegate.openStore(entry.getKey()));
		}
	}

	/** Returns whether all stores of the underlying system count as removed. */
	/* package */ synchronized boolean isCleared() {
		return cleared;
	}

	/** Applies the pending changes of all stores to the underlying storage system. */
	public synchronized void commit() throws StorageException {
		for (TransactionalStore store : stores.values()) {
			store.commit();
		}
		cleared = false;
		if (cacheProvider != null) {
			cacheProvider.invalidateCaches();
		}
	}

	/** Discards the pending changes of all stores. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStore store : stores.values()) {
			store.rollback();
		}
		cleared = false;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		delegate.close();
	}
}
