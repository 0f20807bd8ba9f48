package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupImportOptions;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Parameters for {@link BackupReader}.
 */
public class BackupReadingParameters {

	private final StorageLayer storageLayer;
	private final SpecificationLoader specificationLoader;
	private final ILogger logger;
	private final BackupImportOptions backupImportOptions;
	private final String tempDataStorageDirectory;
	private final ILockProvider lockProvider;

	/**
	 * The trigger passes the Melnevo working directory as tempDataStorageDirectory.
	 */
	public BackupReadingParameters(BackupImportOptions backupImportOptions, StorageLayer storageLayer,
								   SpecificationLoader specificationLoader, String tempDataStorageDirectory,
								   ILockProvider lockProvider, ILogger logger) {
		this.backupImportOptions = backupImportOptions;
		this.storageLayer = storageLayer;
		this.specificationLoader = specificationLoader;
		this.tempDataStorageDirectory = tempDataStorageDirectory;
		this.lockProvider = lockProvider;
		this.logger = logger;
	}

	/** @return the {@link StorageLayer} of the current instance. */
	public StorageLayer getStorageLayer() {
		return storageLayer;
	}

	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the temp directory to store data into during backup import. */
	public String getTempDataStorageDirectory() {
		return tempDataStorageDirectory;
	}

	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** Returns the logger writing backup information. */
	public ILogger getLogger() {
		return logger;
	}

	/** Returns the {@link StorageLayer} of the current instance as {@link IndexLayer}. */
	public IndexLayer getIndexLayer() {
		return IndexLayer.of(storageLayer);
	}

	/** Returns the {@link ILockProvider} for locking access. */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

}
