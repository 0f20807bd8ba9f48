/*
 * Holds the settings for scheduled storage snapshot backups: where the ZIP goes, when it runs and
 * how many old snapshots to keep. AutoBackupOptionBase reads the location through
 * getStorageLocation and uses determineDefaultFilenamePrefix. The schedule annotation ties the
 * option to AutoStorageSnapshotTrigger, which reads backupsToKeep to prune older files. validate
 * checks the schedule and location only when pruning is on.
 */
package com.melnevo.index.backup.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.AutoBackupOptionBase;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Optional configuration to use the storage system's snapshot backup
 * capability to have the data written into ZIP files.
 */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoStorageSnapshotOption extends AutoBackupOptionBase {

	private static final long serialVersionUID = 1L;

	/** Name of this option. */
	public static final String OPTION_NAME = "schedule.snapshot-backup";

	/** Description of this option. */
	public static final String OPTION_DESCRIPTION = "Automatic storage system snapshots";

	/**
	 * The placeholders are expanded elsewhere; the default comes from the base class.
	 */
	@JsonProperty("storageLocation")
	@AOptionFieldDescription(description = "Full path or URL to store the backup ZIP into. '%t' is replaced by the current date/time stamp. '%h' is replaced by the name of the host machine. '%p' is replaced by the configured HTTPS or HTTP port. '%i' is replaced by the configured instance name. '%u' is replaced by the configured URL prefix.")
	public String storageLocation = getStorageLocationDefaultValue();

	/**
	 * Empty by default, which means no schedule is set.
	 */
	@JsonProperty("updateSchedule")
	@AOptionFieldDescription(description = "Snapshot schedule")
	@AScheduleOption(triggerClass = AutoStorageSnapshotTrigger.class)
	public String updateSchedule = "";

	/**
	 * A value of 3 means the three backups that sort first stay and the rest in that folder are
	 * deleted.
	 */
	@JsonProperty("backupsToKeep")
	@AOptionFieldDescription(description = "Number of backups to keep. If this is 0, no automatic backup deletion takes place.")
	public int backupsToKeep = 0;

	/**
	 * Returns null when the option is valid, otherwise an error text. For example, backupsToKeep 0
	 * passes without further checks, while backupsToKeep 3 with an empty schedule gives the
	 * schedule error.
	 */
	public String validate() {
		if (backupsToKeep < 0) {
			return "Number of backups to keep can't be negative.";
		} else if (backupsToKeep == 0) {
			return null;
		}

		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		return validateStorageLocation(storageLocation);
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		// Prefix used for default file names, which keeps snapshot files apart from other backup
		// types.
		return "melnevo-storage-snapshot";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}
}
