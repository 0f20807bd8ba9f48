package org.solmerio.engine.persistence.store.base;

import java.io.File;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for storage systems that keep their data in a local directory. */
public abstract class StorageSystemBase implements IStorageSystem {

	/** Creates the storage directory if needed; fails if the path is no writable directory. */
	public static void ensureStorageDirectoryExists(File directory) throws StorageException {
		if (!directory.exists() && !directory.mkdirs()) {
			throw new StorageException("Could not create storage directory " + directory);
		}
		if (!directory.isDirectory()) {
			throw new StorageException("Storage location " + directory + " is no directory");
		}
		if (!directory.canWrite()) {
			throw new StorageException("Storage directory " + directory + " is not writable");
		}
	}
}
