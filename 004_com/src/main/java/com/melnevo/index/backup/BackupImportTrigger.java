package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.error.ServiceException;

/** Perform a backup import. */
public class BackupImportTrigger extends PrivilegedTriggerBase {

	/** The interval in which the status of the backup import is updated. */
	private static final long STATUS_UPDATE_PERIOD_MILLIS = 5000L;

	/** Index with the status of all backup imports. */
	private BackupImportStatusIndex backupImportStatusIndex;

	/** The index with credentials for log-in into other systems. */
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** Index for all temporary files. */
	private TemporaryFileIndex fileIndex;

	/** This component's backup import ID. */
	private String importId;

	/** This component's backup import. */
	private BackupImportStatus importStatus;

	/**
	 * Serialization of the most recent import status. Used to determine whether any changes were made since the last
	 * update.
	 */
	private byte[] previousSerializedStatus = new byte[0];

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		backupImportStatusIndex =
				IndexUtils.openGlobalIndex(rootStorageSystemProvider, BackupImportStatusIndex.class);
		externalCredentialsIndex =
				IndexUtils.openGlobalIndex(rootStorageSystemProvider, ExternalCredentialsIndex.class);
		fileIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, TemporaryFileIndex.class);

		// The job parameter is the import id. Without it, or without a stored status, nothing is
		// imported and no status is written.
		importId = jobDescriptor.getParameter();
		if (StringUtils.isEmpty(importId)) {
			getLogger().error("Could not find backup import id for this job!");
			return;
		}

		importStatus = backupImportStatusIndex.getValue(importId);
		if (importStatus == null) {
			getLogger().error("Could not find backup import description for id " + importId);
			return;
		}

		// A daemon timer does not keep the JVM alive. The first write comes after 5 seconds, then
		// one every 5 seconds while performImport runs.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateImportStatus();
			}
		}, STATUS_UPDATE_PERIOD_MILLIS, STATUS_UPDATE_PERIOD_MILLIS);

		try {
			performImport();
		} finally {
			timer.cancel();
		}

		// This explicit update after cancel persists the state set by finish(), which could
		// otherwise fall between timer ticks.
		updateImportStatus();
		// Runs after the final status write, regardless of whether any URI failed.
		deleteInputFilesIfNeeded();
	}

	/** Deletes the imported backup files if the import options request it. */
	private void deleteInputFilesIfNeeded() {
		if (!importStatus.getBackupImportOptions().isDeleteAfterImport()) {
			return;
		}

		for (String importUrl : importStatus.getBackupImportOptions().getImportUris()) {
			try {
				BackupTargetFactory.getTargetForUri(importUrl, externalCredentialsIndex, fileIndex).deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				getLogger().error("Failed to delete " + importUrl, e);
			}
		}
	}

	/**
	 * Updates the {@link BackupImportStatus} if changes were made since the last update.
	 */
	private void updateImportStatus() {
		try {
			byte[] serialized = StorageUtils.serialize(importStatus);
			// Comparing serialized bytes skips index writes when nothing changed. The initial
			// empty array makes the first call always write.
			if (!Arrays.equals(serialized, previousSerializedStatus)) {
				previousSerializedStatus = serialized;
				backupImportStatusIndex.setValue(importId, importStatus);
			}
		} catch (StorageException e) {
			// Only logged; the next tick or the final update tries again.
			getLogger().error("Failed to update status: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads backups from the specified URIs while updating the corresponding {@link BackupImportStatus} in the index.
	 */
	private void performImport() throws StorageException {
		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystemProvider);
		BackupReadingParameters parameters =
				new BackupReadingParameters(importStatus.getBackupImportOptions(), storageLayer,
						specificationLoader, workingDirectory, getLogger());

		importStatus.setStatusMessage("Running backup import...");
		// Each URI is handled on its own. A failure is recorded and the loop continues with the
		// next one.
		for (String importUrl : importStatus.getBackupImportOptions().getImportUris()) {
			try {
				IBackupTarget target = BackupTargetFactory.getTargetForUri(importUrl, externalCredentialsIndex,
						fileIndex);
				// try-with-resources closes the stream per URI, also when the reader throws.
				try (InputStream inputStream = target.getInputStream()) {
					BackupReader.importBackupData(inputStream, parameters, importStatus);
				}
			} catch (IOException | SolmeRioException | ServiceException e) {
				logImportError(importUrl, e);
			}
		}
		// A FAILURE set by logImportError is kept, because finish() only recomputes non-failed
		// states.
		importStatus.finish();
	}

	/** Logs and reports the given exception that occurred during import. */
	private void logImportError(String importUrl, Exception e) {
		importStatus.error("Failed to import from URL " + importUrl + ": " + e.getMessage());
		importStatus.setStatus(BackupImportStatus.EImportStatus.FAILURE);
		// The hint is added only for URIs starting with "file:". Plain paths without a scheme also
		// become local files, but they get no hint.
		if (importUrl.startsWith("file:") && isCloudMode()) {
			importStatus.error(
					"Seems like this instance uses cloud deployment. In this case, either a shared directory between the nodes must be "
							+ "present or remote URLs (e.g. S3) must be used. Check the user guide for details.");
		}
	}

	/**
	 * @return true if we are running in a distributed, i.e., cloud deployment. We could also always assume that if the
	 * import URL points to a file that it still references a file on another node. Yet, some setups share the same
	 * file system, so such an error message only states when we really know there might be more than 1 node.
	 */
	private static boolean isCloudMode() {
		// Counts as cloud mode when this node lacks either the scheduler or the service server,
		// meaning another node may run the other part.
		return !EStartableComponent.SCHEDULER.isEnabled() || !EStartableComponent.SERVICE_SERVER.isEnabled();
	}
}
