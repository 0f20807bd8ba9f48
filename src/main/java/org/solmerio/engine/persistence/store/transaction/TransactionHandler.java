package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Runs all changes made through the providers it decorates in one transaction: storage systems are
 * opened as {@link TransactionalStorageSystem}s, and removals of storage systems are kept back as
 * well. {@link #commit()} applies everything, {@link #rollback()} drops everything.
 */
public class TransactionHandler implements IStorageSystemProviderDecorator {

	/** The caches invalidated after a commit; may be <code>null</code>. */
	private final StorageCacheProvider cacheProvider;

	/** Creates the overlay stores holding the pending changes. */
	private final IFactory<IStore, StorageException> overlayFactory;

	/** The decorated provider (set by {@link #decorate(IStorageSystemProvider)}). */
	private IStorageSystemProvider rawProvider;

	/** The transactional storage systems opened so far, by name. */
	private final Map<String, TransactionalStorageSystem> storageSystems = new HashMap<>();

	/** The names of the storage systems removed within the transaction. */
	private final Set<String> removedStorageSystems = new HashSet<>();

	/** Creates a handler without caches to invalidate. */
	public TransactionHandler(IFactory<IStore, StorageException> overlayFactory) {
		this(null, overlayFactory);
	}

	/** Creates a handler that invalidates the given caches after each commit. */
	public TransactionHandler(StorageCacheProvider cacheProvider, IFactory<IStore, StorageException> overlayFactory) {
		this.cacheProvider = cacheProvider;
		this.overlayFactory = overlayFactory;
	}

	/** Returns a provider whose changes are part of this transaction. */
	@Override
	public synchronized IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		this.rawProvider = provider;
		return new TransactionalProvider();
	}

	/** Returns the transactional storage system of the given name. */
	private synchronized TransactionalStorageSystem getStorageSystem(String name) throws StorageException {
		TransactionalStorageSystem storageSystem = storageSystems.get(name);
		if (storageSystem == null) {
			StorageCacheProvider.StorageSystemCacheProvider systemCacheProvider = null;
			if (cacheProvider != null) {
				systemCacheProvider = cacheProvider.getCacheProvider(name);
			}
			storageSystem = new TransactionalStorageSystem(rawProvider.openStorageSystem(name), systemCacheProvider,
					overlayFactory);
			if (removedStorageSystems.contains(name)) {
				storageSystem.clear();
			}
			storageSystems.put(name, storageSystem);
		}
		return storageSystem;
	}

	/** Applies all changes of the transaction. */
	public synchronized void commit() throws StorageException {
		for (String name : removedStorageSystems) {
			rawProvider.removeStorageSystem(name);
			TransactionalStorageSystem storageSystem = storageSystems.get(name);
			if (storageSystem != null) {
				storageSystem.replaceDelegate(rawProvider.openStorageSystem(name));
			}
		}
		removedStorageSystems.clear();
		for (TransactionalStorageSystem storageSystem : storageSystems.values()) {
			storageSystem.commit();
		}
		if (cacheProvider != null) {
			cacheProvider.invalidateCaches();
		}
	}

	/** Discards all changes of the transaction. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStorageSystem storageSystem : storageSystems.values()) {
			storageSystem.rollback();
		}
		removedStorageSystems.clear();
	}

	/** The provider handed out by {@link TransactionHandler#decorate(IStorageSystemProvider)}. */
	private class TransactionalProvider implements IStorageSystemProvider {

		/** {@inheritDoc} */
		@Override
		public IStorageSystem openStorageSystem(String name) throws StorageException {
			return getStorageSystem(name);
		}

		/** {@inheritDoc} */
		@Override
		public void removeStorageSystem(String name) throws StorageException {
			synchronized (TransactionHandler.this) {
				removedStorageSystems.add(name);
				getStorageSystem(name).clear();
			}
		}

		/** Does nothing: the decorated provider stays open, as it is owned by the caller of decorate. */
		@Override
		public void close() {
			// nothing to free
		}

		/** {@inheritDoc} */
		@Override
		public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
			return rawProvider.getCapability(capability);
		}
	}
}
