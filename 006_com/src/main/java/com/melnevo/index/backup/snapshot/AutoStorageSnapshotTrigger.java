/*
 * Runs a scheduled snapshot of the whole storage system and then prunes older snapshots in the
 * same location. execute reads the triggering AutoStorageSnapshotOption, builds a
 * BackupLocationInfo for the current time and writes through StorageSnapshotBackupUtils. The
 * returned target lists the sibling backups, and those beyond backupsToKeep are deleted.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger that implements the snapshot backup of the whole storage system.
 */
public class AutoStorageSnapshotTrigger extends OptionScheduledTriggerBase {

	public void execute() throws StorageException {
		AutoStorageSnapshotOption option = getTriggeringOption(AutoStorageSnapshotOption.class);

		// The current time is captured once, so the output URI and the sibling matching use the
		// same instant.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration, option,
				ZonedDateTime.now());

		// The snapshot is written before cleanup, so old backups are removed only after the new
		// one has been written; a failed write throws and skips the cleanup.
		IBackupTarget backupTarget = StorageSnapshotBackupUtils.writeSnapshotBackup(
				backupLocationInfo.getOutputUri(), storageLayer);
		try {
			deleteOldSnapshots(backupLocationInfo, backupTarget, option.backupsToKeep);
		} catch (IOException exception) {
			getLogger().error("Failed to clean up old backups: " + exception.getMessage(), exception);
		}
	}

	private static void deleteOldSnapshots(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget,
										   int backupsToKeep) throws IOException {
		// Zero or less turns pruning off, which matches the option's rule that 0 disables
		// deletion.
		if (backupsToKeep <= 0) {
			return;
		}
		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);

		// Sorts in reverse of BackupInfo's natural order and skips the first backupsToKeep
		// entries; with 5 backups and a keep count of 2, the last 3 in that order are deleted.
		List<BackupInfo> backupsToDelete = backupsInSameLocation.stream()
				.sorted(Comparator.reverseOrder())
				.skip(backupsToKeep)
				.collect(Collectors.toList());

		if (!backupsToDelete.isEmpty()) {
			backupTarget.deleteBackupsInSameLocation(backupsToDelete);
		}
	}

	/**
	 * Reports the run as expensive, since it streams every store.
	 */
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
