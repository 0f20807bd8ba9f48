package com.melnevo.index.backup;

import java.io.File;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Options for backup schedule */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoBackupOption implements IOption {

	/**
	 * Part of the serialized form; changing it makes previously serialized option values
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "schedule.backup";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "Automatic backup";

	/** Placeholder that will be replaced by the timestamp of the backup. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** Placeholder that will be replaced by the host name. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/** Placeholder that will be replaced by the port. */
	public static final String PORT_PLACEHOLDER = "%p";

	/** Placeholder that will be replaced by the instance name. */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/** Placeholder that will be replaced by the URL prefix. */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/**
	 * The default sits in the JVM temp directory and contains the timestamp placeholder, so each
	 * run writes a new file instead of overwriting the last one.
	 */
	@AOptionFieldDescription(description = "Full path or URL to store the backup ZIP into. '" + TIMESTAMP_PLACEHOLDER
			+ "' is replaced by the current date/time stamp. '" + HOSTNAME_PLACEHOLDER
			+ "' is replaced by the name of the host machine. '" + PORT_PLACEHOLDER
			+ "' is replaced by the configured HTTPS or HTTP port. '" + INSTANCE_NAME_PLACEHOLDER
			+ "' is replaced by the configured instance name. '" + URL_PREFIX_PLACEHOLDER
			+ "' is replaced by the configured URL prefix.")
	/** Store the backup into this location including the placeholders. */
	public String storageLocation = new File(System.getProperty("java.io.tmpdir"), "melnevo-backup-"
			+ TIMESTAMP_PLACEHOLDER + ".zip").getAbsolutePath();

	/**
	 * False means the trigger exports with this instance's local crypto key, so the result is only
	 * readable where that key is present.
	 */
	@AOptionFieldDescription(description = "Use Melnevo's default crypto key to create portable backups that can also "
			+ "be used in instances with other keys. Leave unchecked to create backups that can only be read by this "
			+ "instance  and instances using the same crypto key as this one (if you did setup a custom crypto key).")
	/** Whether to use the default crypto key instead of a custom one. */
	public boolean useDefaultCryptoKey = false;

	/**
	 * Binds this schedule to AutoBackupTrigger, which is run according to it.
	 */
	@AOptionFieldDescription(description = "Backup schedule")
	@AScheduleOption(triggerClass = AutoBackupTrigger.class)
	/** Schedule to run automatic backups */
	public String updateSchedule = "";

	/**
	 * Accepts every value; no check of the location or schedule is made here.
	 */
	@Override
	public String validate() {
		return null;
	}

}
