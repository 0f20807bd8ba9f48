package org.solmerio.engine.persistence.store.crypto;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingStoreBase;

/**
 * Store that keeps the values of another store encrypted: values are encrypted with the primary
 * key of the {@link EncryptedStorageHandler} when written and decrypted when read.
 */
public class EncryptingStore extends DelegatingStoreBase {

	/** Constructor. */
	public EncryptingStore(IStore delegate) {
		super(delegate);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] encode(byte[] value) throws StorageException {
		return EncryptedStorageHandler.encrypt(value, EncryptedStorageHandler.getPrimaryKey());
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] decode(byte[] value) throws StorageException {
		return EncryptedStorageHandler.decryptWithAnyKey(value);
	}
}
