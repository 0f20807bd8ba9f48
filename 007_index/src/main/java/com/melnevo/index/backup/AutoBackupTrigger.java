/*
 * Runs a scheduled backup. It resolves a write target from the triggering option's storage
 * location, streams a ZIP of global data and all projects into it, completes the target, and
 * optionally prunes older backups at that location. Failures while writing or cleaning up are
 * logged rather than rethrown.
 */
package com.melnevo.index.backup;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger which periodically creates backups on the configured time.
 * 
 * @see AutoBackupOption
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration,
				option.getStorageLocation(), ZonedDateTime.now());

		try {
			ExternalCredentialsIndex externalCredentialsIndex = (ExternalCredentialsIndex) indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = (TemporaryFileIndex) indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			IBackupTarget target = BackupTargetFactory.getWriteTarget(backupLocationInfo.getOutputUri(),
					externalCredentialsIndex, fileIndex);
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true);
			BackupWriter backupWriter = new BackupWriter(
					new BackupWritingParameters(exportOptions, indexLayer, lockProvider, getTemporaryDirectory()),
					this);
			backupWriter.writeBackupZip(target.getOutputStream(), new BackupExportStatus(exportOptions));
			// Cleanup runs only after the new backup has been written and completed, so a failed
			// write throws before any old backup is removed.
			target.completeBackup();

			if (option.isBackupCleanupActive()) {
				// Cleanup takes a fresh timestamp and the system time zone rather than the
				// timestamp used for the location info.
				BackupCleaner backupCleaner = new BackupCleaner(option, ZonedDateTime.now(), ZoneId.systemDefault());
				backupCleaner.cleanupBackups(backupLocationInfo, target);
			}
		} catch (IOException | SolmeRioException | ExecutionCanceledException e) {
			LOGGER.error("Failed to create backup file " + backupLocationInfo + ": " + e.getMessage(), e);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Marked expensive because each run exports all projects and global data.
		return ETriggerCost.EXPENSIVE;
	}

}
