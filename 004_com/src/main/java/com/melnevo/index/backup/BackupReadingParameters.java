package com.melnevo.index.backup;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.lib.commons.logging.ILogger;

/** Contains parameters and services when reading / import a backup file. */
public class BackupReadingParameters {
	/** The store to write the data into: the storage layer of the running server. */
	private final StorageLayer storageLayer;

	/** Logger for import messages. */
	private final ILogger logger;

	/** The project import options. */
	private final BackupImportOptions backupImportOptions;

	/** Temporary storage directory for data in this engine. */
	private final String tempDataStorageDirectory;

	/** The specification loader for loading solmeRio specifications of modules, config files, etc. */
	private final SpecificationLoader specificationLoader;

	/**
	 * @param backupImportOptions    Settings for the import.
	 * @param storageLayer           Storage for persistent data.
	 * @param specificationLoader    Loader for solmeRio specifications.
	 * @param tempDataStorageDirectory      Temporary storage directory for this engine.
	 * @param logger                 Logger to use during import.
	 */
	public BackupReadingParameters(BackupImportOptions backupImportOptions,
								   StorageLayer storageLayer, SpecificationLoader specificationLoader,
								   String tempDataStorageDirectory, ILogger logger) {
		// References are stored as given, without null checks. BackupImportTrigger builds one
		// instance per run and shares it across all import URIs.
		this.backupImportOptions = backupImportOptions;
		this.storageLayer = storageLayer;
		this.specificationLoader = specificationLoader;
		// BackupImportTrigger passes the Melnevo working directory here.
		this.tempDataStorageDirectory = tempDataStorageDirectory;
		this.logger = logger;
	}

	/** @see #backupImportOptions */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** @see #tempDataStorageDirectory */
	public String getTempDataStorageDirectory() {
		return tempDataStorageDirectory;
	}

	/** Returns the raw storage system provider of the {@link #storageLayer}. */
	public IStorageSystemProvider getStorageSystemProvider() {
		return storageLayer.getRawStorageSystemProvider();
	}

	/** @see #storageLayer */
	public StorageLayer getStorageLayer() {
		return storageLayer;
	}

	/** @see #specificationLoader */
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** @see #logger */
	public ILogger getLogger() {
		return logger;
	}
}
