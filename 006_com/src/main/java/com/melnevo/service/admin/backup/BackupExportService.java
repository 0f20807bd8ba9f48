/*
 * Starts an asynchronous backup export from a POST request. Checkbox parameters select global
 * data, the projects and the local crypto key, and the caller's backup permissions are checked
 * against that selection. A time-stamped id is then derived, and the export options are stored
 * under it in the export status index. Only after that is a maintenance job scheduled that carries
 * just this id, and the browser is redirected to the admin backup page with the id. Without a
 * backup path, the target is the temporary file store entry named by the id, which the download
 * service later serves by that same id.
 */
package com.melnevo.service.admin.backup;

import static com.melnevo.service.admin.backup.BackupExportService.INCLUDE_GLOBAL_PARAMETER;
import static com.melnevo.service.admin.backup.BackupExportService.INCLUDE_PROJECT_PARAMETER_PREFIX;
import static com.melnevo.service.admin.backup.BackupExportService.USE_LOCAL_CRYPTO_KEY_PARAMETER;
import static com.melnevo.service.admin.backup.BackupImportService.BACKUP_PATH_PARAMETER;
import static org.solmerio.engine.service.shared.EHttpMethod.POST;

import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "export-backup", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows exporting a Melnevo backup.")
@ASolmeRioServiceMethodDoc(method = POST, returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", description = "Initiates the backup. Project names may also be added as JSON string list in the body.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = POST, name = INCLUDE_GLOBAL_PARAMETER, description = "Selects whether to include global data in the project."), @ASolmeRioServiceParameterDoc(methods = POST, name = INCLUDE_PROJECT_PARAMETER_PREFIX, description = "Selects whether to include the project. The parameter must be extended by the project name."), @ASolmeRioServiceParameterDoc(methods = POST, name = USE_LOCAL_CRYPTO_KEY_PARAMETER, description = "Selects whether to use the local key (if configured) instead of Melnevo's default key for encryption."), @ASolmeRioServiceParameterDoc(name = BACKUP_PATH_PARAMETER, description = "The backup path. If this is not set, a new internal path will be generated."), })
public class BackupExportService extends SolmeRioServiceBase {

	/** Whether to include the global data in the backup. */
	public static final String INCLUDE_GLOBAL_PARAMETER = "backup-global";
	/**
	 * Whether to include the project with the name as appended to this parameter name
	 * {@link #INCLUDE_PROJECT_PARAMETER_PREFIX}
	 */
	public static final String INCLUDE_PROJECT_PARAMETER_PREFIX = "include-project-";
	/** Whether to use the local key for encryption. */
	public static final String USE_LOCAL_CRYPTO_KEY_PARAMETER = "use-local-crypto-key";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Non-POST requests are refused before any parameter is read.
		query.checkMethod(POST);

		boolean includeGlobalData = isCheckboxParameterSet(query, INCLUDE_GLOBAL_PARAMETER);
		Set<String> includedProjects = getIncludedProjects(query);
		boolean useLocalCryptoKey = isCheckboxParameterSet(query, USE_LOCAL_CRYPTO_KEY_PARAMETER);

		// Checked before anything is written or scheduled, so a refused request leaves no status
		// entry and no job behind.
		getPermissions().checkBackupPermissions(includeGlobalData, includedProjects);

		// The id names the status entry and the scheduled job, and by default also the stored
		// file, so all three stay linked.
		String id = determineId(includeGlobalData, includedProjects);
		// A missing parameter defaults to the empty string, so absent and empty both fall through
		// to the temporary file store.
		String backupPath = query.getStringParameter(BACKUP_PATH_PARAMETER, "");
		if (StringUtils.isEmpty(backupPath)) {
			// If the backup path is not set, we save to the temporary file store
			backupPath = TemporaryFileIndexBackupTarget.buildURI(id).toString();
		}
		BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(includeGlobalData)
				.setBackupTarget(backupPath);
		// Each selected project is recorded in the options, and the download service later checks
		// permissions against these same projects.
		includedProjects.forEach(exportOptions::addIncludedProject);
		exportOptions.setUseLocalCryptoKey(useLocalCryptoKey);

		// The status entry must exist before the job is scheduled, because the job descriptor
		// passes only the id.
		openGlobalIndex(BackupExportStatusIndex.class, null).setValue(id, new BackupExportStatus(exportOptions));

		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(),
				new JobDescriptor("##maintenance##", BackupExportTrigger.class, null, id,
						"Scheduled due to backup export '" + id + "'."));

		// The id in the fragment lets the admin page follow this export's status.
		return HttpResult.createRedirect("admin.html#backup?export-id=" + id, getServiceInfo());
	}

	/** Determines the id of the backup */
	private static String determineId(boolean includeGlobalData, Set<String> includedProjects) {
		// The id depends on the current local time, formatted with the shared backup date
		// formatter.
		String date = LocalDateTime.now().format(BackupLocationInfo.BACKUP_DATE_TIME_FORMATTER);
		String prefix = "melnevo";
		// If a single project is exported without global data, use the project name as prefix
		if (includedProjects.size() == 1 && !includeGlobalData) {
			// The set has exactly one element here, so any element is that project.
			prefix = CollectionUtils.getAny(includedProjects);
		}
		return prefix + "-backup_" + date;
	}

	/**
	 * Reads the list of project names from the given {@link HttpQuery}.
	 */
	private static Set<String> getIncludedProjects(HttpQuery query) {
		// A set, so a project named twice appears only once.
		Set<String> includedProjects = new HashSet<>();

		for (String parameter : query.getParameters().keySet()) {
			// A parameter counts only if it both starts with the prefix and is set as a checkbox,
			// so an unchecked project parameter is ignored.
			if (parameter.startsWith(INCLUDE_PROJECT_PARAMETER_PREFIX) && isCheckboxParameterSet(query, parameter)) {
				// Example: a checked "include-project-alpha" adds the project "alpha".
				includedProjects.add(StringUtils.stripPrefix(parameter, INCLUDE_PROJECT_PARAMETER_PREFIX));
			}
		}

		// Unordered, and empty when no project checkbox is set.
		return includedProjects;
	}

}
