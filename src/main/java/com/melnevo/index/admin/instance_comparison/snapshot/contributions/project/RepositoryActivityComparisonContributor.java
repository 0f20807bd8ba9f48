package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Extracts the repository activity (the repository log entries of all commits before the end timestamp) of a project
 * to compare it across Melnevo instances.
 */
public class RepositoryActivityComparisonContributor extends ProjectComparisonContributorBase {

	/** Name of the contributor, the same for the local and the remote route. */
	private static final String CONTRIBUTOR_NAME = "Repository Activity";

	/** Constructor */
	public RepositoryActivityComparisonContributor(StorageLayer storageLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(storageLayer, endTimestamp, projectId, projectAlias);
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryActivityComparisonContribution createComparisonInput() throws StorageException {
		List<RepositoryLogEntry> logEntries = getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class, null)
				.getEntries(0, endTimestamp);
		return new RepositoryActivityComparisonContribution(CONTRIBUTOR_NAME, projectAlias, logEntries);
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public RepositoryActivityComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// The same time range as the local route: from 0 to the end timestamp.
		List<RepositoryLogEntry> logEntries = ServiceClientUtils.simpleGetCall("repository-log", List.class,
				getProjectId(), serverDetails, Pair.createPair("from", Long.toString(0)),
				Pair.createPair("to", Long.toString(endTimestamp)));
		return new RepositoryActivityComparisonContribution(CONTRIBUTOR_NAME, projectAlias, logEntries);
	}
}
