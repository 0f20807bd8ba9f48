/*
 * Creates index instances by reflection from an index class and a store. A class annotated with
 * IndexWithCache gets its (IStore, SynchronizedCacheAccess) constructor, with access to the
 * annotated cache type; any other class gets its (IStore) constructor. Reflection failures become
 * StorageException.
 */
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Helper class to create indices. Provides fault tolerant wrapper of
 * instantiation for provided index.
 */
public class IndexCreator {

	/** Cache provider for indices. */
	private final StorageCacheProvider.StorageSystemCacheProvider cacheProvider;

	/** Constructor. */
	public IndexCreator(StorageCacheProvider.StorageSystemCacheProvider cacheProvider) {
		this.cacheProvider = cacheProvider;
	}

	/**
	 * Instantiates an index (and filters exceptions).
	 */
	public <T extends IStorageIndex> T createIndex(Class<T> indexClass, IStore store) throws StorageException {
		try {
			IndexWithCache indexWithCache = indexClass.getAnnotation(IndexWithCache.class);
			if (indexWithCache == null) {
				return indexClass.getConstructor(IStore.class).newInstance(store);
			} else {
				// The cache is created on first request for this storage system, then shared by
				// every index naming that cache class.
				return indexClass.getConstructor(IStore.class, SynchronizedCacheAccess.class).newInstance(store,
						cacheProvider.getCacheAccess(indexWithCache.value()));
			}
		} catch (NoSuchMethodException e) {
			// Caught before the generic handler so the message names both expected constructor
			// signatures.
			throw new StorageException("Failed to create index for class " + indexClass
					+ ". Could not find public constructor Index(IStore) or Index(IStore,SynchronizedCacheAccess).", e);
		} catch (Exception e) {
			// Covers failures such as a throwing, abstract or inaccessible constructor.
			throw new StorageException("Failed to create index for class " + indexClass
					+ ". public constructor missing?", e);
		}
	}

}
