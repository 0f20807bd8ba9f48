package org.solmerio.engine.index.configuration;

import java.util.List;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Contributes analysis configurations to the {@link ConfigRegistry}.
 */
public interface IAnalysisContributor {

	/**
	 * Creates new instances of all analysis configurations of this contributor.
	 *
	 * @throws ProjectConfigurationException
	 *             if a configuration cannot be created
	 */
	List<AnalysisConfigurationBase> createAllConfigurations(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException;
}
