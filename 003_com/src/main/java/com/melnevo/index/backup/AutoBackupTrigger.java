package com.melnevo.index.backup;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Trigger that creates an automatic backup by writing it to a ZIP file at the
 * configured storage location.
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** Date format used for backup names */
	public static SimpleDateFormat getTimestampFormat() {
		// A new instance on every call, because SimpleDateFormat is not thread-safe and must not
		// be shared. The pattern yields 15 characters, e.g. "yyyyMMdd-HHmmss" with digits filled
		// in.
		return new SimpleDateFormat("yyyyMMdd-HHmmss");
	}

	@Override
	public void execute() throws StorageException {

		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		String outputPath = getBackupPath(option);

		// IO and SolmeRio failures are logged, not rethrown, so a failed backup only ends this run.
		try {
			ExternalCredentialsIndex externalCredentialsIndex = IndexUtils
					.openGlobalIndex(rootStorageSystemProvider, ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
					TemporaryFileIndex.class);
			IBackupTarget target = BackupTargetFactory.getTargetForUri(outputPath, externalCredentialsIndex, fileIndex);
			// Exports global data and every project; the local crypto key is used unless the
			// option asks for the default key.
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true).setUseLocalCryptoKey(!option.useDefaultCryptoKey);

			new BackupWriter(
					new BackupWritingParameters(exportOptions, storageLayer, lockProvider))
							.writeBackupZip(target.getOutputStream(), new BackupExportStatus(exportOptions));
		} catch (IOException | SolmeRioException e) {
			getLogger().error("Failed to create backup file " + outputPath + ": " + e.getMessage(), e);
		}
	}

	/** Returns the storage location with all placeholders replaced. */
	private String getBackupPath(AutoBackupOption option) {
		String outputPath = option.storageLocation;
		// The timestamp is taken once here, so one path holds one moment even if '%t' appears
		// several times.
		outputPath = outputPath.replaceAll(AutoBackupOption.TIMESTAMP_PLACEHOLDER,
				getTimestampFormat().format(new Date()));
		outputPath = outputPath.replaceAll(AutoBackupOption.HOSTNAME_PLACEHOLDER, SystemUtils.getHostName());
		outputPath = outputPath.replaceAll(AutoBackupOption.PORT_PLACEHOLDER, getConfiguredPort());
		// The sanitized values consist only of letters, '_' and '-', so they carry no '$' or '\'
		// that replaceAll would treat specially in a replacement.
		outputPath = outputPath.replaceAll(AutoBackupOption.INSTANCE_NAME_PLACEHOLDER, sanitizePathPart(instanceConfiguration.instanceName));
		outputPath = outputPath.replaceAll(AutoBackupOption.URL_PREFIX_PLACEHOLDER, sanitizePathPart(instanceConfiguration.urlPrefix));
		return outputPath;
	}

	/** Replaces every character other than letters, '_' and '-' by '_'. */
	private static String sanitizePathPart(String part) {
		// Digits, spaces and separators are all replaced, e.g. "prod 2/a" becomes "prod___a".
		return part.replaceAll("[^a-zA-Z_-]", "_");
	}

	/** Returns the HTTPS port, or the HTTP port if none is set, or 0. */
	private String getConfiguredPort() {
		// HTTPS wins over HTTP: HTTPS unset and HTTP 8080 gives "8080"; both unset gives "0".
		int port = instanceConfiguration.httpsPort.orElseGet(() -> instanceConfiguration.httpPort.orElse(0));
		return Integer.toString(port);
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Marked expensive because it exports every project plus global data.
		return ETriggerCost.EXPENSIVE;
	}
}
