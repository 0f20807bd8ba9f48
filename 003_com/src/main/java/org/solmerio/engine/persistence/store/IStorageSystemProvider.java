package org.solmerio.engine.persistence.store;

import java.util.Optional;

import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Interface for opening {@link IStorageSystem} in an {@link IStore}.
 */
public interface IStorageSystemProvider {

	/**
	 * Creates or loads an {@link IStorageSystem} with the given name.
	 */
	public IStorageSystem openStorageSystem(String name) throws StorageException;

	/** Removes the storage system with the given name and all stores it contains. */
	public void removeStorageSystem(String name) throws StorageException;

	/**
	 * Provider should free allocated resources. May not throw further exceptions except a {@link StorageException}
	 * indicating that closing was impossible.
	 */
	public void close() throws StorageException;

	/** Returns the given capability (if present) for this storage system provider. */
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability);
}
