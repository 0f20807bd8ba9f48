/*
 * Runs a backup import as a status-reporting trigger, reading each configured import URI in turn
 * into the current instance. performAction opens the credentials and temporary-file indexes, which
 * BackupTargetFactory needs to resolve each URI to an IBackupTarget. The data for each target is
 * then streamed through BackupReader.importBackupData, and progress goes into the shared status
 * object. When the options ask for it, the input files are deleted afterwards, even if the import
 * threw.
 */
package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Imports backup files into a Melnevo instance.
 */
public class BackupImportTrigger extends StatusReportingTriggerBase<BackupImportStatus, BackupImportStatusIndex> {

	/**
	 * Set in performAction and reused by deleteInputFiles to resolve the same URIs again.
	 */
	private ExternalCredentialsIndex externalCredentialsIndex;
	private TemporaryFileIndex fileIndex;

	public BackupImportTrigger() {
		super(BackupImportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		try {
			externalCredentialsIndex = storageLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			fileIndex = storageLayer.openGlobalIndex(TemporaryFileIndex.class);
			performImport();
		} finally {
			// Runs in finally, so the inputs are deleted on failure as well; if opening an index
			// threw, the index fields may still be null here.
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				deleteInputFiles();
			}
		}
	}

	private void performImport() throws StorageException {
		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer);
		// One parameter object is shared by all URIs, and the Melnevo working directory serves as
		// the temporary data directory.
		BackupReadingParameters parameters = new BackupReadingParameters(status.getBackupImportOptions(), storageLayer,
				specificationLoader, workingDirectory, lockProvider, getLogger());

		status.setStatusMessage("Running backup import...");
		// Each URI is handled on its own: a failure on one marks the import as failed but does not
		// stop the remaining URIs.
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				IBackupTarget target = BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex,
						fileIndex);
				// try-with-resources closes each target's stream even when the reader throws.
				try (InputStream inputStream = target.getInputStream()) {
					BackupReader.importBackupData(inputStream, parameters, status);
				}
			} catch (Throwable t) {
				handleFatalImportError(importUri, t);
			}
		}

		// Reached even when every URI failed, because the failures were already written into the
		// status.
		status.finish();
	}

	private void deleteInputFiles() {
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				// Resolves a fresh target per URI and asks it to delete its backup; failures are
				// logged per URI and do not stop the others.
				BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex, fileIndex).deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				getLogger().error("Failed to delete " + importUri, e);
			}
		}
	}

	private void handleFatalImportError(String importUrl, Throwable t) {
		String message = "Failed to import from URL " + importUrl + ": " + t.toString();
		status.error(message);
		getLogger().error(message, t);
		status.setStatus(EBackupStatus.FAILURE);
		// Only entries still IN_PROGRESS become failures, while entries that already finished keep
		// their result.
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.IN_PROGRESS) {
				progress.setStatusMessage("Aborted due to fatal error");
				progress.setStatus(EBackupStatus.FAILURE);
			}
		}

		// Adds a hint when a local file URI fails on a cloud deployment, where nodes may not share
		// a filesystem.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error(
					"Seems like this instance uses cloud deployment. In this case, either a shared directory between the nodes must be present or remote URLs (e.g. S3) must be used. Check the user guide for details.");
		}
	}

}
