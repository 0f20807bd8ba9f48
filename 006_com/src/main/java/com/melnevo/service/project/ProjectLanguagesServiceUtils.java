/*
 * Reads a project's languages from its stored configuration; both the languages service and the
 * file-extensions service rely on it.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utilities for dealing with {@link ELanguage} of a project.
 */
public class ProjectLanguagesServiceUtils {

	/** Get the list of languages for the given projectId. */
	public static List<ELanguage> getProjectLanguages(StorageLayer storageLayer, String projectId)
			throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, storageLayer);
		AnalysisProfile profile = configuration.getEmbeddedProfile();
		// Without an embedded profile the result is an empty list rather than null, so callers can
		// iterate it directly.
		if (profile != null) {
			// A new ArrayList, so callers get a list separate from the profile's own collection.
			return new ArrayList<>(profile.getLanguages());
		} else {
			return CollectionUtils.emptyList();
		}
	}
}
