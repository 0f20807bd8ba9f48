package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;

/**
 * Holds all versions of the file format of metric threshold configurations. New versions must be appended, as {@link #CURRENT_VERSION} is the
 * last constant and files are migrated through all versions after the one they were written with.
 */
public enum EMetricThresholdConfigurationVersion implements IXmlFileVersion<MetricThresholdConfiguration> {

	/** The first version. */
	METRIC_THRESHOLD_CONFIGURATION_VERSION_1 {
		/** {@inheritDoc} */
		@Override
		public String migrate(String xmlContent) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	};

	/** The newest version. */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
