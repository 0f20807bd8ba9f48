package org.solmerio.engine.index.migration;

/**
 * Migrates the data of a store from the storage system version before {@link #getVersion()} to
 * that version.
 */
public interface IStorageMigrator {

	/** Returns the version the store is migrated to. */
	EStorageSystemVersion getVersion();
}
