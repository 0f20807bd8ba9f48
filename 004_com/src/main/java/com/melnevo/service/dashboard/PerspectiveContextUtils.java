package com.melnevo.service.dashboard;

import com.melnevo.service.project.ProjectsState;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Util methods for creating the perspective context. */
public class PerspectiveContextUtils {

	/**
	 * Determines the analysis state of every project visible to the user, keyed by the visible project id or alias.
	 * Projects whose state cannot be determined are logged and skipped.
	 */
	public static ProjectsState getProjectsState(ISolmeRioServiceInfo service) throws StorageException {
		Map<String, EAnalysisState> projectsStates = new HashMap<>();
		ProjectIndex projectIndex = service.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class,
				null);

		// Result keys are the visible ids or aliases as returned, not the resolved ids, so an id
		// and its alias can both appear.
		for (String projectNameOrAlias : service.getPermissions().getVisibleProjectsIdsOrAliases()) {
			// The alias is resolved only to open the project storage. The state is stored under
			// the name the user sees.
			String projectId = projectIndex.resolveAlias(projectNameOrAlias);
			try {
				SchemaAwareStorageSystem projectStorageSystem = IndexUtils
						.openProjectStorageSystem(service.getStorageLayer(), projectId);
				EAnalysisState projectState = projectStorageSystem.openProjectIndex(ProjectAnalysisProgressIndex.class, null)
						.getAnalysisState();
				projectsStates.put(projectNameOrAlias, projectState);

			} catch (StorageException e) {
				service.getLogger().error("Failed to determine project state: " + e.getMessage(), e);
			}
		}

		return new ProjectsState(projectsStates);
	}
}
