package org.solmerio.engine.index.migration;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * A storage system provider that provides one given storage system under every name.
 */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

	/** The storage system provided. */
	private final IStorageSystem storageSystem;

	/** Constructor. */
	public SingleStorageSystemProvider(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** Returns the storage system, whatever the name. */
	@Override
	public IStorageSystem openStorageSystem(String name) {
		return storageSystem;
	}

	/**
	 * Not supported: the single storage system cannot be removed.
	 *
	 * @throws StorageException
	 *             always
	 */
	@Override
	public void removeStorageSystem(String name) throws StorageException {
		throw new StorageException("The single storage system " + name + " cannot be removed");
	}

	/** Closes the storage system. */
	@Override
	public void close() {
		storageSystem.close();
	}

	/** The provider has no capabilities. */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}
}
