package com.melnevo.index.backup.snapshot;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;

/** Trigger to write complete exports of the underlying storage system layer at the given location. */
public class StorageSnapshotExportTrigger extends MaintenanceTriggerBase {

	/**
	 * The job parameter is used as the target URI. No old snapshots are removed here.
	 */
	public void execute() throws SolmeRioException {
		StorageSnapshotBackupUtils.writeSnapshotBackup(jobDescriptor.getParameter(), storageLayer);
	}

}
