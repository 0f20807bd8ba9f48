/*
 * Wraps another storage system provider so that each store opened through one of its storage
 * systems passes through the subclass's wrapStore hook, while every other operation goes straight
 * to the delegate. openStorageSystem opens the delegate's system and returns an anonymous system
 * whose openStore hands each opened store, its name and the system's name to wrapStore. Store
 * removal and closing are forwarded unchanged. Subclasses supply only wrapStore.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Base class for providers that delegate to another provider and wrap each store it opens with
 * {@link #wrapStore(IStore, String, String)}.
 */
public abstract class DelegatingStorageSystemProviderBase implements IStorageSystemProvider {

	/** The provider delegated to. */
	protected final IStorageSystemProvider delegate;

	/** Constructor. */
	protected DelegatingStorageSystemProviderBase(IStorageSystemProvider delegate) {
		this.delegate = delegate;
	}

	/** Wraps a store opened by the delegate. */
	protected abstract IStore wrapStore(IStore store, String storeName, String storageSystemName);

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		IStorageSystem storageSystem = delegate.openStorageSystem(storageSystemName);
		return new IStorageSystem() {

			/** {@inheritDoc} */
			@Override
			public IStore openStore(String storeName) throws StorageException {
				// wrapStore runs on every open, so any reuse of wrappers for the same store name
				// is up to the subclass.
				return wrapStore(storageSystem.openStore(storeName), storeName, storageSystemName);
			}

			/** {@inheritDoc} */
			@Override
			public void removeStore(String storeName) throws StorageException {
				// Removal goes straight to the delegate's system, and wrapStore is not told of it.
				storageSystem.removeStore(storeName);
			}

			/** {@inheritDoc} */
			@Override
			public void close() {
				storageSystem.close();
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		delegate.removeStorageSystem(storageSystemName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		delegate.close();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Capabilities are reported as the delegate's, and wrapStore has no say in them.
		return delegate.getCapability(capability);
	}
}
