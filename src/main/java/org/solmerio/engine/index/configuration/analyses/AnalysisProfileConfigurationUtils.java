package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Helpers for reading the configuration of analysis profiles.
 */
public class AnalysisProfileConfigurationUtils {

	/**
	 * Returns the quality indicators of the analysis profile with the given name.
	 *
	 * @throws ProjectConfigurationException
	 *             if there is no such profile
	 */
	public static List<QualityIndicator> getConfiguredQualityIndicators(StorageLayer storageLayer,
			String analysisProfileName) throws StorageException, ProjectConfigurationException {
		AnalysisProfile profile = storageLayer.openGlobalIndex(AnalysisProfileIndex.class)
				.getValue(analysisProfileName);
		if (profile == null) {
			throw new ProjectConfigurationException("No analysis profile found with name " + analysisProfileName);
		}
		return new ArrayList<>(profile.getQualityIndicators());
	}
}
