package com.melnevo.index.backup;

import java.io.File;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of options that schedule backups into zip files at a storage location with placeholders.
 */
public abstract class AutoBackupOptionBase implements IOption {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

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

	/** Returns the prefix of the file name of the default storage location. */
	protected abstract String determineDefaultFilenamePrefix();

	/** Returns the configured storage location, which may contain placeholders. */
	protected abstract String getStorageLocation();

	/** Returns the default storage location: a zip with a timestamp in the temporary directory. */
	protected String getStorageLocationDefaultValue() {
		return new File(System.getProperty("java.io.tmpdir"),
				determineDefaultFilenamePrefix() + "-" + TIMESTAMP_PLACEHOLDER + ".zip").getAbsolutePath();
	}

	/**
	 * Validates a storage location for a backup with cleanup of old backups. Returns {@code null} if it is valid and
	 * an error message otherwise.
	 */
	protected static String validateStorageLocation(String storageLocation) {
		if (StringUtils.isEmpty(storageLocation)) {
			return "The storage location must not be empty.";
		}
		// Without a timestamp each backup would replace the last one, so there is nothing to clean up
		if (!storageLocation.contains(TIMESTAMP_PLACEHOLDER)) {
			return "The storage location must contain the timestamp placeholder '" + TIMESTAMP_PLACEHOLDER
					+ "' if backup folder cleanup is active.";
		}
		return null;
	}
}
