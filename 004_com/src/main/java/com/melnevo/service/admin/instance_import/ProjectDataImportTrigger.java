/*
 * Runs the project step of an instance import once the service has scheduled it. It requires the
 * state PROJECT_IMPORT_SCHEDULED and marks it started. It then goes through the stored project
 * states and imports only those marked SCHEDULED_FOR_IMPORT. For each such project, it checks
 * whether the project already exists locally, shows a progress message, downloads the project
 * backup from the source and imports it. The result is stored per project. A failed download or
 * import is recorded with its message, and the loop goes on to the next project, so the step still
 * ends as PROJECT_IMPORT_FINISHED.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.admin.instance_import.ProjectImportState.EProjectImportState;
import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Trigger for importing project data */
public class ProjectDataImportTrigger extends InstanceImportTriggerBase {

	@Override
	public void doExecute() throws StorageException {
		expectState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
		setState(EInstanceImportState.PROJECT_IMPORT_STARTED);

		InstanceImportIndex instanceImportIndex = openInstanceImportIndex();
		// The local project index is opened once and shared by all projects so that each one can
		// be checked for existence.
		ProjectIndex projectIndex = IndexUtils.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(ProjectIndex.class, null);
		for (ProjectImportState projectState : instanceImportIndex.getProjectStates()) {
			if (projectState.getState() == EProjectImportState.SCHEDULED_FOR_IMPORT) {
				importProject(projectState, instanceImportIndex, projectIndex);
			}
		}

		setState(EInstanceImportState.PROJECT_IMPORT_FINISHED);
	}

	/** Imports the given project. */
	private void importProject(ProjectImportState projectState, InstanceImportIndex instanceImportIndex,
			ProjectIndex projectIndex) throws StorageException {
		String projectName = projectState.getProject();
		// Existence is checked by the exact name without alias resolution, so a project that
		// exists only under an alias counts as new.
		boolean projectExists = projectIndex.getProjectWithoutAliasResolution(projectName) != null;

		// The progress message names the current project while the state stays
		// PROJECT_IMPORT_STARTED.
		updateImportProgress(projectName, projectExists, instanceImportIndex);

		byte[] projectZippedData;
		try {
			projectZippedData = client.loadProjectBackup(projectName, serverDetails);
		} catch (ServiceCallException e) {
			// A failed download marks only this project as failed, and the next scheduled project
			// is still imported.
			instanceImportIndex.setProjectState(new ProjectImportState(projectName, EProjectImportState.IMPORT_FAILED,
					"Could not download backup: " + e.getMessage()));
			return;
		}

		// A project is created only when it is missing, and an existing one is reimported into
		// place.
		BackupImportOptions backupImportOptions = new BackupImportOptions().setCreateProjects(!projectExists);
		BackupReadingParameters parameters = new BackupReadingParameters(backupImportOptions,
				storageLayer, specificationLoader,
				MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystemProvider), getLogger());

		try (InputStream backup = new ByteArrayInputStream(projectZippedData)) {
			BackupReader.importBackupData(backup, parameters);
			instanceImportIndex
					.setProjectState(new ProjectImportState(projectName, EProjectImportState.IMPORTED_SUCCESSFULLY));
		} catch (IOException | ServiceException | SolmeRioException e) {
			instanceImportIndex.setProjectState(new ProjectImportState(projectName, EProjectImportState.IMPORT_FAILED,
					"Could not import backup: " + e.getMessage()));
		}
	}

	private static void updateImportProgress(String projectName, boolean projectExists,
			InstanceImportIndex instanceImportIndex) throws StorageException {
		// For example, an existing project "core" produces the message "Reimporting project core",
		// and a new one produces "Importing project core".
		String importing = "Importing";
		if (projectExists) {
			importing = "Reimporting";
		}
		instanceImportIndex
				.setImportProgress(new InstanceImportProgress(EInstanceImportState.PROJECT_IMPORT_STARTED,
						importing + " project " + projectName));
	}
}
