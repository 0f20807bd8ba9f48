/*
 * Returns, for every project the caller can see, its list of analysis progress descriptors, keyed
 * by project id. Access needs either system-status view permission or administrative access.
 * Maintenance projects are skipped, and a project whose storage cannot be read is logged and left
 * out, so one failing project does not fail the response.
 */
package org.solmerio.engine.service.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/**
 * Service for returning the global analysis progress report. Returns a map from project ID to the corresponding
 * progress.
 */
@ASolmeRioService(id = "analysis-progress", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for reporting the global analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RevisionAnalysisProgress>>", description = "Returns the progress for all projects.")
public class GlobalAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Only GET is accepted; other methods are rejected before any permission or storage work.
		query.checkMethod(EHttpMethod.GET);

		// Either permission is enough: callers who may view system status skip the administrative
		// check, and everyone else must pass it or the call throws.
		if (!getPermissions().mayViewSystemStatus()) {
			getPermissions().checkAccessAdministrativeServices();
		}

		// A HashMap, so the order of project keys in the output is not fixed.
		Map<String, List<AnalysisProgressDescriptor>> result = new HashMap<>();

		for (String project : getVisibleProjectsWithoutAliasResolution()) {

			// Maintenance projects get no key at all in the result map, not an empty list.
			if (SchedulingConstants.isMaintenance(project)) {
				continue;
			}

			// Storage errors are caught per project, so a project whose indexes fail to open is
			// logged and missing from the map while the others are still returned.
			try {
				SchemaAwareStorageSystem projectStorageSystem = getServiceInfo().getStorageLayer()
						.openProjectStorageSystem(project);
				ProjectAnalysisProgressIndex progressIndex = projectStorageSystem
						.openProjectIndex(ProjectAnalysisProgressIndex.class, null);
				RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
				// The shared base method drops ignored-branch commits and commits without a log
				// entry, so a project may map to an empty list.
				result.put(project, createProgressDescriptors(progressIndex, logIndex));
			} catch (StorageException e) {
				getLogger().error("Error obtaining information for project " + project + ": " + e.getMessage(), e);
			}
		}

		return serializeObjectToHttp(result, query);
	}

}
