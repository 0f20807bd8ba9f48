package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for reading, validating and storing metric threshold configurations.
 */
public class MetricThresholdConfigurationUtils {

	/** Description of a metric threshold configuration file, for error messages. */
	private static final String METRIC_THRESHOLD_CONFIGURATION_DESCRIPTION = "metric threshold configuration";

	/**
	 * Reads a metric threshold configuration from the given file content (versioned XML, migrated if written by an
	 * older version) and stores it in the given index.
	 *
	 * @param name
	 *            the name under which the configuration is stored; if <code>null</code>, the name of the read
	 *            configuration.
	 * @param validate
	 *            whether the configuration is validated (see
	 *            {@link #validateMetricThresholdConfiguration(MetricThresholdConfiguration, SpecificationLoader, MetricThresholdConfigurationIndex, SchemaAwareStorageSystem)})
	 *            before it is stored. Without validation, the base configurations need not be stored yet (e.g. while
	 *            a backup is imported); then the configuration must be validated later.
	 * @return the stored configuration.
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, SpecificationLoader specificationLoader,
			String name, boolean validate, SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {
		MetricThresholdConfiguration configuration = MelnevoVersionContainer.fromXml(data,
				MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				METRIC_THRESHOLD_CONFIGURATION_DESCRIPTION);
		if (name == null) {
			name = configuration.getName();
		}
		if (StringUtils.isEmpty(name)) {
			throw new InternalServiceException("The metric threshold configuration has no name.");
		}
		try {
			if (validate) {
				validateMetricThresholdConfiguration(configuration, name, specificationLoader,
						metricThresholdConfigurationIndex, globalStorageSystem);
			}
			metricThresholdConfigurationIndex.setValue(name, configuration);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			throw new InternalServiceException(
					"Could not store metric threshold configuration '" + name + "': " + e.getMessage(), e);
		}
		return configuration;
	}

	/**
	 * Validates the given metric threshold configuration: it must have a name that is not the name of a built-in
	 * configuration, and its chain of base configurations must consist of stored (or built-in) configurations and
	 * must not contain a cycle.
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration configuration,
			SpecificationLoader specificationLoader, MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {
		validateMetricThresholdConfiguration(configuration, configuration.getName(), specificationLoader,
				metricThresholdConfigurationIndex, globalStorageSystem);
	}

	/** Validates the given configuration as if it were stored under the given name. */
	private static void validateMetricThresholdConfiguration(MetricThresholdConfiguration configuration, String name,
			SpecificationLoader specificationLoader, MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {
		if (StringUtils.isEmpty(name)) {
			throw new MetricThresholdConfigurationException("The metric threshold configuration has no name.");
		}
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(name)) {
			throw new MetricThresholdConfigurationException(
					"The name '" + name + "' is reserved for a built-in metric threshold configuration.");
		}

		Set<String> seenNames = new HashSet<>();
		seenNames.add(name);
		MetricThresholdConfiguration current = configuration;
		while (current.hasBaseConfiguration()) {
			String baseName = current.getBaseConfigurationName();
			if (!seenNames.add(baseName)) {
				throw new MetricThresholdConfigurationException(
						"The base configurations of metric threshold configuration '" + name + "' form a cycle at '"
								+ baseName + "'.");
			}
			if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(baseName)) {
				return;
			}
			MetricThresholdConfiguration base = metricThresholdConfigurationIndex
					.getConfigurationWithoutLoadingBaseConfiguration(baseName);
			if (base == null) {
				throw new MetricThresholdConfigurationException("The base configuration '" + baseName
						+ "' of metric threshold configuration '" + name + "' does not exist.");
			}
			current = base;
		}
	}
}
