package org.solmerio.engine.persistence.store.crypto;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;

/**
 * Provider that wraps the stores marked {@link EStorageOption#ENCRYPTED} in the schema of their
 * storage system in an {@link EncryptingStore}, so plain values written to them (e.g. when
 * importing a backup) are stored encrypted.
 */
public class AutoEncryptingStorageSystemProvider extends DelegatingStorageSystemProviderBase {

	/** Constructor. */
	public AutoEncryptingStorageSystemProvider(IStorageSystemProvider delegate) {
		super(delegate);
	}

	/** {@inheritDoc} */
	@Override
	protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
		try {
			IStorageSystem storageSystem = delegate.openStorageSystem(storageSystemName);
			if (IndexSchema.hasSchema(storageSystem)
					&& IndexSchema.load(storageSystem).isStoreUsingOption(storeName, EStorageOption.ENCRYPTED)) {
				return new EncryptingStore(store);
			}
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read index schema of " + storageSystemName, e);
		}
		return store;
	}
}
