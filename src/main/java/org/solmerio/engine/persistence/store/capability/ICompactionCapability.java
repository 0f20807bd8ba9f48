package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of a storage that can compact its data files on request. */
public interface ICompactionCapability extends IStorageSystemCapability {

	/** Compacts the whole storage. */
	void runFullCompaction() throws StorageException;
}
