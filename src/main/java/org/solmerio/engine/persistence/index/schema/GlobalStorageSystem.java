package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The schema-aware storage system of the global (not project specific) data. */
public class GlobalStorageSystem extends SchemaAwareStorageSystem {

	/** Constructor. */
	public GlobalStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider)
			throws StorageException {
		super(storageSystem, cacheProvider);
	}
}
