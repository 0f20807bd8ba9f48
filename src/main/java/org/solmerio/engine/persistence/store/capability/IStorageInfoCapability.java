package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of describing the contents of the storage for diagnosis. */
public interface IStorageInfoCapability extends IStorageSystemCapability {

	/** Returns a human-readable description of the storage. */
	String getStorageInfo() throws StorageException;
}
