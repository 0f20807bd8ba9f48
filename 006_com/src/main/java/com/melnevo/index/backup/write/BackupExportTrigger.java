/*
 * Exports a backup by resolving the configured target from the export options, then streaming a
 * ZIP of the stored data to that target's output stream. The export options, storage layer and
 * lock provider go to a BackupWriter, and the outcome is recorded on the shared status. Only an
 * IOException becomes a FAILURE status and a log entry; a StorageException propagates to the
 * caller.
 */
package com.melnevo.index.backup.write;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Triggers a backup export and reports its status.
 */
public class BackupExportTrigger
		extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	public BackupExportTrigger() {
		super(BackupExportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = storageLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		TemporaryFileIndex fileIndex = storageLayer.openGlobalIndex(TemporaryFileIndex.class);
		try {
			// The target is chosen from the backup target URI in the export options; the
			// credentials and temporary file indexes are handed to the factory for that lookup.
			IBackupTarget target = BackupTargetFactory.getTargetForUri(status.getBackupExportOptions().getBackupTarget(),
					externalCredentialsIndex, fileIndex);
			new BackupWriter(
					new BackupWritingParameters(status.getBackupExportOptions(), storageLayer, lockProvider))
							.writeBackupZip(target.getOutputStream(), status);
			// The writer already sets SUCCESS, so this only replaces the final message.
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");
		} catch (IOException e) {
			// The exception message is appended so the status shows the cause, and the full stack
			// trace goes to the log.
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Failed to write backup: " + e.getMessage());
			getLogger().error("Failed to write backup", e);
		}
	}

}
