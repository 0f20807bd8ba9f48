package com.melnevo.index.backup;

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

/** Periodically generate backup file. */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** Returns a {@link SimpleDateFormat} for creating/parsing the Melnevo timestamp part of filenames. */
	public static SimpleDateFormat getTimestampFormat() {
		// A new instance is made per call because SimpleDateFormat keeps mutable state and is not
		// thread-safe. The fixed-width pattern gives 15 characters, such as 8 digits, '-' and 6
		// digits, which sort lexically in time order.
		return new SimpleDateFormat("yyyyMMdd-HHmmss");
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String outputPath = getBackupPath();
		try {
			ExternalCredentialsIndex externalCredentialsIndex =
					IndexUtils.openGlobalIndex(rootStorageSystemProvider, ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
					TemporaryFileIndex.class);
			IBackupTarget target = BackupTargetFactory.getTargetForUri(outputPath, externalCredentialsIndex, fileIndex);
			BackupWriter.writeFullBackupZip(rootStorageSystemProvider, target.getOutputStream(), lockProvider);
		} catch (IOException | SolmeRioException e) {
			// IOException and SolmeRioException are only logged, so a failed run does not stop later
			// scheduled runs. A StorageException from getBackupPath still propagates.
			getLogger().error("Failed to create backup file " + outputPath + ": " + e.getMessage(), e);
		}
	}

	/** Parse the {@link AutoBackupOption}, replace placeholders, and return the path to write the backup file to. */
	private String getBackupPath() throws StorageException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);

		String outputPath = option.storageLocation;
		// replaceAll treats the placeholder as a regex and the value as a replacement pattern,
		// where '$' and '\' are special. The placeholders contain no regex metacharacters.
		outputPath = outputPath.replaceAll(AutoBackupOption.TIMESTAMP_PLACEHOLDER,
				getTimestampFormat().format(new Date()));
		outputPath = outputPath.replaceAll(AutoBackupOption.HOSTNAME_PLACEHOLDER, SystemUtils.getHostName());
		outputPath = outputPath.replaceAll(AutoBackupOption.PORT_PLACEHOLDER, getConfiguredPort());
		// Instance name and URL prefix go through sanitizePathPart first, so their replacement
		// text holds only letters, '_' and '-'.
		outputPath = outputPath.replaceAll(AutoBackupOption.INSTANCE_NAME_PLACEHOLDER,
				sanitizePathPart(instanceConfiguration.instanceName));
		outputPath = outputPath.replaceAll(AutoBackupOption.URL_PREFIX_PLACEHOLDER,
				sanitizePathPart(instanceConfiguration.urlPrefix));
		return outputPath;
	}

	/** Sanitize the instance URL part so that it can be used in a path on all supported operating systems. */
	private static String sanitizePathPart(String part) {
		// Digits are replaced too. For example, "/ts/v2" becomes "_ts_v_".
		return part.replaceAll("[^a-zA-Z_-]", "_");
	}

	/** Return the configured HTTP(S) port or 0 if unconfigured. */
	private String getConfiguredPort() {
		// HTTPS wins over HTTP. With neither configured, "%p" becomes "0".
		int port = instanceConfiguration.httpsPort.orElseGet(() -> instanceConfiguration.httpPort.orElse(0));
		return Integer.toString(port);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
