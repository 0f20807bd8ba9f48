/*
 * Accepts a backup import request and builds the import options from checkbox parameters. It then
 * collects the URIs of the backups to import, either from the backup-path parameter or by copying
 * each uploaded multipart file into the temporary file store. A random UUID names the import. The
 * import status built from the options is written under that id to the import status index before
 * a maintenance job carrying only the id is scheduled, and the browser is then redirected to the
 * admin backup page with the id. The status is kept in an instance field between these steps, so
 * writeBackupSummary only works after process has set it.
 */
package com.melnevo.service.admin.backup;

import static com.melnevo.service.admin.backup.BackupImportService.BACKUP_PARAMETER;
import static com.melnevo.service.admin.backup.BackupImportService.BACKUP_PATH_PARAMETER;
import static com.melnevo.service.admin.backup.BackupImportService.ENABLE_SHADOW_MODE;
import static org.solmerio.engine.service.shared.EHttpMethod.POST;

import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.UUID;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "import-backup", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to import a backup.")
@ASolmeRioServiceMethodDoc(method = POST, returnValue = "Redirects to backup page", description = "Imports the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = BACKUP_PARAMETER, description = "The backup data"),
		@ASolmeRioServiceParameterDoc(name = BACKUP_PATH_PARAMETER, description = "The backup path"),
		@ASolmeRioServiceParameterDoc(name = ENABLE_SHADOW_MODE, description = "Whether to enable shadow mode right after import. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_CREATION, description = "Whether to skip the project creation and only import backup data into existing projects. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_VALIDATION, description = "Whether to skip the project validation on import. Set to 'on' to enable.") })
@MelnevoServiceCriticalEvent(method = POST, message = "Backup import event")
public class BackupImportService extends SolmeRioServiceBase {

	// Name of the multipart upload field; every part sent under this name is copied and imported.
	public static final String BACKUP_PARAMETER = "backup";
	public static final String BACKUP_PATH_PARAMETER = "backup-path";
	public static final String ENABLE_SHADOW_MODE = "shadow-mode";
	public static final String SKIP_PROJECT_CREATION = "skip-project-creation";
	public static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";

	/** The backup summary that describes the state of the import. */
	private BackupImportStatus backupSummary;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Requires the global backup permission no matter what the backup contains, unlike export,
		// which checks global data and each project.
		getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);

		BackupImportOptions backupImportOptions = createBackupImportOptions(query);

		// URIs are added to the options before the status is created from them.
		appendImportUrls(query, backupImportOptions);

		// A random UUID rather than a date-based name, so imports started at the same moment get
		// different ids.
		String id = UUID.randomUUID().toString();

		backupSummary = new BackupImportStatus(backupImportOptions);
		// Written before scheduling, because the job receives only the id and reads the status
		// from the index.
		writeBackupSummary(id);
		scheduleBackupImportTrigger(id);

		return HttpResult.createRedirect("admin.html#backup?import-id=" + id, getServiceInfo());
	}

	/**
	 * Start a {@link BackupImportTrigger} for the given ID.
	 *
	 * @param id
	 *            The id of a previously written {@link BackupImportStatus}.
	 */
	private void scheduleBackupImportTrigger(String id) throws StorageException {
		// The id is the job's only argument, so the status entry written under it must already
		// exist.
		SchedulerCommunicator
				.scheduleExternalJob(getServiceInfo().getStorageLayer(),
						new JobDescriptor("##maintenance##", BackupImportTrigger.class, null, id,
								"Scheduled due to backup import '" + id + "'."));
	}

	private void appendImportUrls(HttpQuery query, BackupImportOptions backupImportOptions)
            throws InternalServiceException, StorageException {
		String backupPath = query.getStringParameter(BACKUP_PATH_PARAMETER);
		// A given path takes precedence, and any uploaded parts are then ignored.
		if (!StringUtils.isEmpty(backupPath)) {
			// An existing local path is turned into a file URI. Anything else is parsed as a URI,
			// and URI.create throws IllegalArgumentException for a malformed string.
			if (new File(backupPath).exists()) {
				// If we can resolve the path, we use it as-is
				backupImportOptions.addImportUri(new File(backupPath).toURI());
			} else {
				backupImportOptions.addImportUri(URI.create(backupPath));
			}
		} else {
			// Otherwise copy the uploaded file to our file store
			TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class, null);
			try {
				// Only the upload branch sets this flag, so files given by path are never flagged
				// for deletion.
				backupImportOptions.setDeleteAfterImport(true);
				// With no uploaded part and no path, no URI is added and the import is still
				// recorded and scheduled.
				for (LazyMultiPartContent backup : HttpRequestUtils.getMultipartDataForParameterName(BACKUP_PARAMETER,
						query)) {
					// Each part gets its own file name from the file index, and that name becomes
					// its import URI.
					String outputFilename = fileIndex.getTemporaryFileName();
					try (InputStream inputStream = backup.asStream();
							OutputStream outputStream = fileIndex.writeFile(outputFilename)) {
						FileSystemUtils.copy(inputStream, outputStream);
						// The URI is added only after the copy has finished without an exception.
						backupImportOptions.addImportUri(TemporaryFileIndexBackupTarget.buildURI(outputFilename));
					}
				}
			} catch (IOException e) {
				// An IOException while reading an upload or writing the store ends the request,
				// before the status is written or the job is scheduled.
				throw new InternalServiceException("Fatal error during backup import: " + e.getMessage(), e);
			}
		}
	}

	private void writeBackupSummary(String id) throws StorageException {
		openGlobalIndex(BackupImportStatusIndex.class, null).setValue(id, backupSummary);
	}

	private static BackupImportOptions createBackupImportOptions(HttpQuery query) {
		// Each flag is set only when its checkbox parameter is set in the query.
		boolean enableShadowMode = isCheckboxParameterSet(query, ENABLE_SHADOW_MODE);
		boolean skipProjectCreation = isCheckboxParameterSet(query, SKIP_PROJECT_CREATION);
		boolean skipProjectValidation = isCheckboxParameterSet(query, SKIP_PROJECT_VALIDATION);
		// Global data import is always requested, and project creation is turned off only by the
		// skip checkbox.
		return new BackupImportOptions().setImportGlobalData(true).setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation).setEnableShadowMode(enableShadowMode);
	}
}
