package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.collect.HashMultiset;

import java.util.List;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Extracts the error entries of the worker log of a project (by trigger name) to compare them across Melnevo
 * instances.
 */
public class WorkerLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	/** Name of the contributor, the same for the local and the remote route. */
	private static final String CONTRIBUTOR_NAME = "Worker Log Errors";

	/** Constructor */
	public WorkerLogErrorsComparisonContributor(StorageLayer storageLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(storageLayer, endTimestamp, projectId, projectAlias);
	}

	/** {@inheritDoc} */
	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// Error-level entries of the project's worker log, from time 0 up to endTimestamp.
		List<ShortWorkerLog> workerLogErrors = getProjectStorageSystem()
				.openProjectIndex(ProjectWorkerLogIndex.class, null)
				.getEntries(LogIndexBase.EIndexLogLevel.ERROR, 0, endTimestamp);
		return new LogErrorsComparisonContribution(CONTRIBUTOR_NAME, projectAlias,
				HashMultiset.create(CollectionUtils.map(workerLogErrors, ShortWorkerLog::getTriggerName)));
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public LogErrorsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// The remote query mirrors the local one: error severity, this project and the same time range.
		List<ShortWorkerLog> workerLogErrors = ServiceClientUtils.simpleGetCall("worker-short-log", List.class, null,
				serverDetails, Pair.createPair("min-severity", "error"), Pair.createPair("max-results", "1000000"),
				Pair.createPair("project", getProjectId()), Pair.createPair("from", Long.toString(0)),
				Pair.createPair("to", Long.toString(endTimestamp)));
		return new LogErrorsComparisonContribution(CONTRIBUTOR_NAME, projectAlias,
				HashMultiset.create(CollectionUtils.map(workerLogErrors, ShortWorkerLog::getTriggerName)));
	}
}
