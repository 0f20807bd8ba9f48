package com.melnevo.index.backup.write;

import com.melnevo.index.backup.BackupStatusBase;

/**
 * The status of a backup export run, together with the options it runs with.
 */
public class BackupExportStatus extends BackupStatusBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The options of the export. */
	private final BackupExportOptions backupExportOptions;

	/** Constructor. */
	public BackupExportStatus(BackupExportOptions backupExportOptions) {
		this.backupExportOptions = backupExportOptions;
	}

	/** Returns the options of the export. */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}
}
