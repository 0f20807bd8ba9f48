package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;

/**
 * The parameters for the {@link BackupWriter}.
 */
public class BackupWritingParameters {

	/** The storage layer. */
	private final StorageLayer storageLayer;

	/** The export options. */
	private final BackupExportOptions backupExportOptions;

	/** The lock provider to avoid conflicts with other tasks. */
	private final ILockProvider lockProvider;

	/**
	 * Bundles the options, storage layer and lock provider read by BackupWriter. References are
	 * kept exactly as given, with no null checks or copies.
	 */
	public BackupWritingParameters(BackupExportOptions backupExportOptions, StorageLayer storageLayer,
			ILockProvider lockProvider) {
		this.backupExportOptions = backupExportOptions;
		this.storageLayer = storageLayer;
		this.lockProvider = lockProvider;
	}

	/**
	 * @see #storageLayer
	 */
	public StorageLayer getStorageLayer() {
		return storageLayer;
	}

	/**
	 * @see #backupExportOptions
	 */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	/** @see #lockProvider */
	public ILockProvider getLockProvider() {
		// Supplies the per-project named locks that keep exports from racing re-analysis.
		return lockProvider;
	}
}
