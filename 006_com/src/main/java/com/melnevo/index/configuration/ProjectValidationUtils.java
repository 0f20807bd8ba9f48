/*
 * Checks analysis profiles and metric threshold configurations by building a throwaway project
 * named "test" in a fresh in-memory storage layer and running the regular project creation on it.
 * Any trigger compilation or configuration failure is turned into an InternalServiceException that
 * names the profile or the thresholds. The public createDummyProject sets up a local message
 * broker, a cache and in-memory storage, and saves the global schema. It then copies external
 * findings groups, their descriptions and metric descriptions from the real global storage, and
 * only after that creates the project. getDummyProjectPartition opens that project's storage
 * again, while validateConnectorsInProject checks the connectors of a project already stored in a
 * given storage layer.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Util method for validating analysis profiles and metric threshold
 * configuration.
 * <p>
 * Will simulate the project loading process as completely as possible, including
 * trigger compilation and the storage layer setup.
 */
public class ProjectValidationUtils {

	/** Dummy project name used for validation. */
	public static final String DUMMY_PROJECT_ID = "test";

	/** An analysis profile for testing which includes all languages. */
	private static final AnalysisProfile DUMMY_ANALYSIS_PROFILE = new AnalysisProfile("test-profile",
			EnumSet.allOf(ELanguage.class), CollectionUtils.emptySet());

	/** Validates for consistency on the Engine level. */
	public static void validateAnalysisProfile(SpecificationLoader loader, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException, IOException {
		// The storage layer that comes back is thrown away, because only a thrown exception
		// reports a problem.
		try {
			createDummyProject(loader, analysisProfile, Optional.empty(), globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Only these two exception types count as an inconsistent profile; StorageException
			// and IOException pass through unchanged.
			throw new InternalServiceException(
					"Analysis profile '" + analysisProfile.getName() + "' is not consistent: " + e.getMessage(), e);
		}
	}

	/** Validates for consistency on the Engine level. */
	public static void validateMetricThresholdConfiguration(SpecificationLoader loader,
			MetricThresholdConfiguration metricThresholdConfiguration,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, InternalServiceException,
					IOException {
		try {
			// The thresholds are paired with the fixed profile that holds every ELanguage value,
			// so the check does not depend on any caller-supplied profile.
			createDummyProject(loader, DUMMY_ANALYSIS_PROFILE, Optional.of(metricThresholdConfiguration),
					globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			throw new InternalServiceException(
					"Metric thresholds '" + metricThresholdConfiguration.getName() + "' is not consistent: "
							+ e.getMessage(),
					e);
		}
	}

	/**
	 * Creates a dummy project to validate project configuration and returns its
	 * storage layer.
	 */
	public static StorageLayer createDummyProject(SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		// The same broker goes to the cache provider and to the storage layer, so both share one
		// local channel.
		LocalMessageBroker messageBroker = new LocalMessageBroker();

		StorageLayer dummyStorageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The schema has to be in place before the copy step opens global indexes on the new
		// storage; the project creation step saves it a second time.
		dummyStorageLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());

		// The copy runs before project creation, so the index data taken from the real global
		// storage is already in the dummy storage when the project is created.
		copyExternalFindingsAndMetricsToIndex(dummyStorageLayer, globalStorageSystem);
		createDummyProject(dummyStorageLayer, loader, analysisProfile, metricThresholdConfiguration);

		return dummyStorageLayer;
	}

	/**
	 * The given global storage is only read; every write goes to the global storage system of the
	 * dummy layer.
	 */
	private static void copyExternalFindingsAndMetricsToIndex(StorageLayer dummyStorageLayer,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, IOException {
		SchemaAwareStorageSystem dummySchemaAwareStorageSystem = dummyStorageLayer.openGlobalStorageSystem();
		ExternalFindingsGroupDescriptionIndex targetFindingsIndex = dummySchemaAwareStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		ExternalFindingsGroupDescriptionIndex sourceFindingsIndex = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		
		// Groups and descriptions are copied as two separate stores into the same target findings
		// index.
		targetFindingsIndex.storeGroups(sourceFindingsIndex.getGroups());
		targetFindingsIndex.storeDescriptions(sourceFindingsIndex.getDescriptions());
		
		ExternalMetricsDescriptionIndex targetMetricxIndex = dummySchemaAwareStorageSystem
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		ExternalMetricsDescriptionIndex sourceMetricsIndex = globalStorageSystem
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		// All metric descriptions are copied in one call, with no filtering.
		targetMetricxIndex.putMetrics(sourceMetricsIndex.getAllMetrics());
	}

	/** Uses the given underlying storage to create a dummy project for validation. */
	private static void createDummyProject(StorageLayer dummyStorageLayer, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// The name and the id are both DUMMY_PROJECT_ID, which is the same id that
		// getDummyProjectPartition later opens.
		createDummyProjectUsingNameAndID(DUMMY_PROJECT_ID, DUMMY_PROJECT_ID, dummyStorageLayer, loader,
				analysisProfile, metricThresholdConfiguration);
	}

	/** Uses the given underlying storage to create the dummy project. */
	public static void createDummyProjectUsingNameAndID(String name, String id,
			StorageLayer dummyStorageLayer, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// The schema is saved here too, so callers that pass their own storage layer straight to
		// this public method still get it.
		dummyStorageLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());

		// The profile is embedded directly in the configuration; thresholds are set only when the
		// Optional holds a value, so with an empty Optional none are set.
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(name, id, null);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		metricThresholdConfiguration.ifPresent(projectConfiguration::setMetricThresholdConfiguration);

        // createProject runs the project creation on the given layer, and its
        // TriggerCompilationException or ProjectConfigurationException is what the validate
        // methods rewrap.
        ProjectCreator projectCreator = new ProjectCreator(dummyStorageLayer, loader,
                Optional.empty(),
                ConfigurationInitializationContext.EInitializationReason.OTHER);
		projectCreator.createProject(projectConfiguration);
	}

	/** Obtains the partition of the dummy project. */
	public static SchemaAwareStorageSystem getDummyProjectPartition(
			StorageLayer dummyStorageLayer) throws StorageException {
		// This returns meaningful data only after createDummyProject has run on the same storage
		// layer.
		return dummyStorageLayer.openProjectStorageSystem(DUMMY_PROJECT_ID);
	}

	/**
	 * Checks that the connector identifiers of the project are unique and that
	 * each connector can be loaded and validated.
	 */
	public static void validateConnectorsInProject(String projectName, StorageLayer storageLayer,
			ConfigurationInitializationContext context) throws StorageException, ProjectConfigurationException {
		// The configuration is read from the given storage, so the project must already be stored
		// there.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(projectName, storageLayer);
		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			String identifier = connector.getIdentifier();
			// Connectors with a null identifier skip the uniqueness check, so several of them may
			// coexist; with two connectors both named "git1", the second one throws.
			if (identifier != null) {
				if (!identifiers.add(identifier)) {
					throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
				}
			}

			// Connectors are loaded and validated in list order, and the first failure ends the
			// loop, so any connector after a duplicate or invalid one is never checked.
			ConnectorDescriptorBase connectorInstance = ConnectorUtils.loadConnector(connector, context,
					projectName);
			ConnectorUtils.validateConnector(connectorInstance);
		}
	}
}
