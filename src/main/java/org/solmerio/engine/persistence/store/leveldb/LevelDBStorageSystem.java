package org.solmerio.engine.persistence.store.leveldb;

import java.io.File;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A single storage system in its own local database directory (see
 * {@link LevelDBStorageSystemProvider}), e.g. for temporary data.
 */
public class LevelDBStorageSystem implements IStorageSystem {

	/** Name of the storage system within the database. */
	private static final String STORAGE_SYSTEM_NAME = "default";

	/** The provider owning the database. */
	private final LevelDBStorageSystemProvider provider;

	/** The storage system. */
	private final IStorageSystem storageSystem;

	/** Constructor. */
	public LevelDBStorageSystem(File directory, int cacheSizeMB) throws StorageException {
		provider = new LevelDBStorageSystemProvider(directory, cacheSizeMB);
		storageSystem = provider.openStorageSystem(STORAGE_SYSTEM_NAME);
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		return storageSystem.openStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		storageSystem.removeStore(storeName);
	}

	/** Closes the database. */
	@Override
	public void close() {
		provider.close();
	}
}
