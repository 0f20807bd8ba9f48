/*
 * Runs the global step of an instance import once the service has scheduled it. It requires the
 * shared import state to be GLOBAL_IMPORT_SCHEDULED and marks it started. It then records each
 * project name the source server lists and downloads the global backup as zipped bytes. The backup
 * reader imports those bytes with global data enabled, and the state becomes finished only after
 * everything before it succeeded.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Trigger for importing global data */
public class GlobalDataImportTrigger extends InstanceImportTriggerBase {

	@Override
	public void doExecute() throws StorageException, ServiceCallException {
		expectState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
		setState(EInstanceImportState.GLOBAL_IMPORT_STARTED);

		InstanceImportIndex instanceImportIndex = openInstanceImportIndex();
		for (String projectName : client.getProjectList(serverDetails)) {
			// Projects are recorded before the download, so the project list is stored even when
			// the backup fetch fails afterwards.
			instanceImportIndex.setProjectState(new ProjectImportState(projectName));
		}

		byte[] globalZippedData = client.loadGlobalBackup(serverDetails);
		// A null backup counts as a failed remote call, so the state stays GLOBAL_IMPORT_STARTED.
		if (globalZippedData == null) {
			throw new ServiceCallException("No global data returned from remote server!");
		}

		try (InputStream backup = new ByteArrayInputStream(globalZippedData)) {
			String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystemProvider);
			BackupImportOptions backupImportOptions = new BackupImportOptions().setImportGlobalData(true);
			BackupReader.importBackupData(backup, new BackupReadingParameters(backupImportOptions,
					storageLayer, specificationLoader, workingDirectory, getLogger()));
		} catch (IOException | ServiceException | SolmeRioException e) {
			// The checked failures of reading and importing the backup are wrapped in
			// StorageException, which doExecute is allowed to throw.
			throw new StorageException(e);
		}

		setState(EInstanceImportState.GLOBAL_IMPORT_FINISHED);
	}

}
