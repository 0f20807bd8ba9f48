package com.melnevo.index.backup;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * The location of a scheduled backup: the configured storage location with its placeholders resolved for this
 * instance and a point in time. Also tells which existing backups were written for the same storage location.
 */
public class BackupLocationInfo {

	/** Format of the timestamp that replaces {@link AutoBackupOptionBase#TIMESTAMP_PLACEHOLDER}. */
	public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	/** Regular expression matching a timestamp formatted with {@link #BACKUP_DATE_TIME_FORMATTER}. */
	private static final String TIMESTAMP_REGEX = "\\d{8}-\\d{6}";

	/** The storage location with all placeholders except the timestamp resolved. */
	private final String locationWithoutTimestamp;

	/** The URI or path to write the backup to. */
	private final String outputUri;

	/** Matches the file names of backups written for this storage location. */
	private final Pattern backupFileNamePattern;

	/** Constructor for the storage location of the given option. */
	public BackupLocationInfo(InstanceConfiguration instanceConfiguration, AutoBackupOptionBase option,
			ZonedDateTime time) {
		this(instanceConfiguration, option.getStorageLocation(), time);
	}

	/** Constructor. */
	public BackupLocationInfo(InstanceConfiguration instanceConfiguration, String storageLocation,
			ZonedDateTime time) {
		String location = storageLocation;
		location = location.replace(AutoBackupOptionBase.HOSTNAME_PLACEHOLDER, SystemUtils.getHostName());
		location = location.replace(AutoBackupOptionBase.PORT_PLACEHOLDER, getConfiguredPort(instanceConfiguration));
		location = location.replace(AutoBackupOptionBase.INSTANCE_NAME_PLACEHOLDER,
				sanitizePathPart(instanceConfiguration.instanceName));
		location = location.replace(AutoBackupOptionBase.URL_PREFIX_PLACEHOLDER,
				sanitizePathPart(instanceConfiguration.urlPrefix));
		this.locationWithoutTimestamp = location;
		this.outputUri = location.replace(AutoBackupOptionBase.TIMESTAMP_PLACEHOLDER,
				time.format(BACKUP_DATE_TIME_FORMATTER));
		this.backupFileNamePattern = createFileNamePattern(getFileName(location));
	}

	/** Replaces every character other than letters, '_' and '-' by '_'. */
	private static String sanitizePathPart(String part) {
		if (part == null) {
			return "";
		}
		return part.replaceAll("[^a-zA-Z_-]", "_");
	}

	/** Returns the HTTPS port, or the HTTP port if none is set, or 0. */
	private static String getConfiguredPort(InstanceConfiguration instanceConfiguration) {
		int port = instanceConfiguration.httpsPort.orElseGet(() -> instanceConfiguration.httpPort.orElse(0));
		return Integer.toString(port);
	}

	/** Returns the last segment of the given path or URI. */
	private static String getFileName(String pathOrUri) {
		String normalized = pathOrUri.replace('\\', '/');
		return normalized.substring(normalized.lastIndexOf('/') + 1);
	}

	/** Creates a pattern that matches the given file name, with any timestamp in place of the placeholder. */
	private static Pattern createFileNamePattern(String fileNameWithPlaceholder) {
		String[] parts = fileNameWithPlaceholder.split(Pattern.quote(AutoBackupOptionBase.TIMESTAMP_PLACEHOLDER), -1);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(TIMESTAMP_REGEX);
			}
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString());
	}

	/** Returns the URI or path to write the backup to. */
	public String getOutputUri() {
		return outputUri;
	}

	/**
	 * Returns whether the given backup was written for the same storage location by this instance, i.e. whether its
	 * file name equals the configured one up to the timestamp.
	 */
	public boolean isBackupsOfCurrentMelnevoInstance(BackupInfo backupInfo) {
		Matcher matcher = backupFileNamePattern.matcher(getFileName(backupInfo.getBackupIdentifier()));
		return matcher.matches();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return locationWithoutTimestamp;
	}
}
