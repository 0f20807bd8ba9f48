package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The schema-aware storage system of the data of one project. */
public class ProjectStorageSystem extends SchemaAwareStorageSystem {

	/** Constructor. */
	public ProjectStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider)
			throws StorageException {
		super(storageSystem, cacheProvider);
	}
}
