/*
 * Loads a metric threshold configuration file (extension tsthresholds). It opens the global
 * threshold index and the global storage system from the storage layer, then passes them to the
 * shared creation utility with the file bytes and the specification loader.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Loads a metric threshold configuration from a file.
 */
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	/** File extension for metric threshold configuration files */
	public static final String EXTENSION = "tsthresholds";

	/** {@inheritDoc} */
	@Override
	protected void createConfiguration(StorageLayer storageLayer, SpecificationLoader specificationLoader,
			byte[] fileContent) throws StorageException, ServiceException {

		MetricThresholdConfigurationIndex metricThresholdIndex = storageLayer
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
		// The null and true arguments are the same for every file this loader handles. The base
		// class wraps any StorageException or ServiceException thrown here in an IOException.
		MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, metricThresholdIndex,
				specificationLoader, null, true, globalStorageSystem);

	}

}
