package org.solmerio.engine.persistence.store;

/** A named collection of {@link IStore}s. It is closed when no longer needed. */
public interface IStorageSystem extends AutoCloseable {

	/** Opens the store with the given name, creating it if it does not exist. */
	IStore openStore(String storeName) throws StorageException;

	/** Removes the store with the given name and all its data. */
	void removeStore(String storeName) throws StorageException;

	/** Frees the resources of this storage system. */
	@Override
	void close();
}
