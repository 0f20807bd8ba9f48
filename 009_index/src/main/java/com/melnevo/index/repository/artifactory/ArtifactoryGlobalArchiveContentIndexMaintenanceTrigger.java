/*
 * Evicts cached Artifactory revisions from the global archive content index once they have gone
 * unused for two days. It then drops the archive processing information for those same revisions
 * from the archive index of every Artifactory connector in every project. Global eviction runs
 * first, because its returned revision set drives the cleanup of each project's index.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryArchiveIndex;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger class to remove old Artifactory revisions from the global archive content index and the
 * corresponding archive processing information from the projects' archive indexes.
 */
public class ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger extends MaintenanceTriggerBase {

	/* two days in milliseconds */
	private static final long CACHE_DURATION = TimeUnit.DAYS.toMillis(2);

	@Override
	public void execute() throws SolmeRioException {
		ArtifactoryGlobalArchiveContentIndex contentIndex =
				indexLayer.openGlobalIndex(ArtifactoryGlobalArchiveContentIndex.class);

		// The cutoff is now minus 172,800,000 ms, so an entry last read three days ago is removed,
		// while one read yesterday stays.
		Set<CommitTreeRevision> removedRevisions =
				contentIndex.removeAllEntriesLastAccessedBefore(System.currentTimeMillis() - CACHE_DURATION);
		
		for (InternalProjectId project : indexLayer.openProjectIndex().getAllInternalProjectIds()) {
			SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			// Only connectors registered under the Artifactory connector's readable name are used,
			// because archive indexes exist just for those.
			List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
					.getConnectorsByName(ERepositoryConnector.ARTIFACTORY.getReadableName());
			for (ConnectorConfiguration connector : connectors) {
				removeArchiveProcessingInformationFromArchiveIndex(removedRevisions, projectStorageSystem, connector);
			}
		}
	}

	private static void removeArchiveProcessingInformationFromArchiveIndex(
			Set<CommitTreeRevision> removedRevisions, SchemaAwareStorageSystem projectStorageSystem,
			ConnectorConfiguration connector) throws StorageException {
		// Each connector has its own archive index, named from the connector identifier, so one
		// project may hold several.
		ArtifactoryArchiveIndex archiveIndex = projectStorageSystem.openProjectIndex(ArtifactoryArchiveIndex.class,
				ArtifactoryArchiveIndex.createIndexName(connector.getIdentifier()), null);
		archiveIndex.removeArchiveProcessingInformationForRevisions(removedRevisions);
	}

	@Override
	public Set<String> getWriteStores() {
		// Adds the global content index to the base write stores, because execute deletes entries
		// from it.
		return CollectionUtils.unionSet(super.getWriteStores(),
				Collections.singletonList(ArtifactoryGlobalArchiveContentIndex.INDEX_NAME));
	}

}
