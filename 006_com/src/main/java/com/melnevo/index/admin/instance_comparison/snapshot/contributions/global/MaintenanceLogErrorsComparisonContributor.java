/*
 * Collects error-level worker log entries up to the end timestamp and reduces each to its trigger
 * name. The entries come either from the local worker log index or from a remote server's
 * worker-short-log service. Both paths use the same contributor name, so local and remote inputs
 * share the key that makeContributionKey builds from it.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import java.util.List;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

public class MaintenanceLogErrorsComparisonContributor extends GlobalComparisonContributorBase {

	public MaintenanceLogErrorsComparisonContributor(StorageLayer storageLayer, long endTimestamp) {
		super(storageLayer, endTimestamp);
	}

	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// The time range runs from 0 to endTimestamp, so every error entry up to the snapshot's
		// end is counted.
		List<ShortWorkerLog> workerLogErrors = getGlobalStorageSystem()
				.openGlobalIndex(WorkerLogIndex.class, null)
				.getEntries(LogIndexBase.EIndexLogLevel.ERROR, 0, endTimestamp);

		return new MaintenanceLogErrorsComparisonContribution("Maintenance Worker Log Errors",
				CollectionUtils.map(workerLogErrors, ShortWorkerLog::getTriggerName));
	}

	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// Mirrors the local query: error severity, the maintenance project parameter, and the
		// range 0 to endTimestamp. max-results caps the number of entries returned at 1000000.
		List<ShortWorkerLog> logErrors = ServiceClientUtils
				.simpleGetCall("worker-short-log", List.class,
						null, serverDetails,
						Pair.createPair("min-severity", "error"),
						Pair.createPair("max-results", "1000000"),
						Pair.createPair("project", "##maintenance##"),
						Pair.createPair("from", Long.toString(0)),
						Pair.createPair("to", Long.toString(endTimestamp)));

		return new MaintenanceLogErrorsComparisonContribution("Maintenance Worker Log Errors",
				CollectionUtils.map(logErrors, ShortWorkerLog::getTriggerName));
	}
}
