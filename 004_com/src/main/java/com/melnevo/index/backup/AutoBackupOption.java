package com.melnevo.index.backup;

import java.io.File;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Configuration option for periodic auto-backup. */
@AOptionCategory(category = EOptionCategory.BACKUP)
public class AutoBackupOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Unique name for schedule option. */
	public static final String OPTION_NAME = "schedule.backup";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "Automatic backup";

	/** The placeholder for the timestamp. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** Placeholder for the host name. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/** Placeholder for the HTTP(S) port. */
	public static final String PORT_PLACEHOLDER = "%p";

	/** Placeholder for the instance name. */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/** Placeholder for the instance's URL prefix. */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/** The full path or URL of the backup ZIP. */
	@AOptionFieldDescription(
			description = "Full path or URL to store the backup ZIP into. '" + TIMESTAMP_PLACEHOLDER
					+ "' is replaced by the current date/time stamp. '" + HOSTNAME_PLACEHOLDER
					+ "' is replaced by the name of the host machine. '" + PORT_PLACEHOLDER
					+ "' is replaced by the configured HTTPS or HTTP port. '" + INSTANCE_NAME_PLACEHOLDER
					+ "' is replaced by the configured instance name. '" + URL_PREFIX_PLACEHOLDER
					+ "' is replaced by the configured URL prefix.")
	public String storageLocation = new File(System.getProperty("java.io.tmpdir"), "melnevo-backup-"
			+ TIMESTAMP_PLACEHOLDER + ".zip").getAbsolutePath();

	/** Schedule option controlling backup file updates. */
	@AOptionFieldDescription(description = "Backup schedule")
	@AScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No check is made on storageLocation or updateSchedule here. Placeholders are resolved
		// only when AutoBackupTrigger runs, so a bad path shows up then, as a logged error or a
		// thrown StorageException.
		return null;
	}
}
