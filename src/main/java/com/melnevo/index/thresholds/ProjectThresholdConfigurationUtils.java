package com.melnevo.index.thresholds;

import java.util.Date;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Loads the metric threshold configurations that a project uses. */
public final class ProjectThresholdConfigurationUtils {

	/** No instances. */
	private ProjectThresholdConfigurationUtils() {
		// static only
	}

	/**
	 * Loads the threshold configuration with the given name for the project of the given service
	 * request, as of the time of the given history option.
	 *
	 * @see #loadThresholdConfiguration(String, boolean, String, SchemaAwareStorageSystem,
	 *      SchemaAwareStorageSystem, Date, boolean)
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean fullyLoadConfiguration, ISolmeRioServiceInfo serviceInfo, HistoryAccessOption historyAccessOption,
			boolean readAtDate) throws StorageException {
		return loadThresholdConfiguration(thresholdConfigurationName, fullyLoadConfiguration,
				serviceInfo.getProjectId(), serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem(),
				new Date(historyAccessOption.getTimestampOrNow()), readAtDate);
	}

	/**
	 * Loads the threshold configuration with the given name for the given project, or returns null
	 * if there is none.
	 *
	 * @param fullyLoadConfiguration
	 *            whether the chain of stored base configurations is loaded as well
	 * @param project
	 *            the project (for the log and error messages)
	 * @param projectStorage
	 *            the project's storage (must be open for the project)
	 * @param globalStorage
	 *            the global storage, which holds the threshold configurations
	 * @param date
	 *            the date as of which the configuration is read
	 * @param readAtDate
	 *            whether the configuration is read as it was at the given date; if false, the
	 *            current configuration is read
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean fullyLoadConfiguration, String project, SchemaAwareStorageSystem projectStorage,
			SchemaAwareStorageSystem globalStorage, Date date, boolean readAtDate) throws StorageException {
		if (projectStorage == null) {
			throw new StorageException("No storage for project " + project);
		}
		HistoryAccessOption historyAccessOption = null;
		if (readAtDate && date != null) {
			historyAccessOption = HistoryAccessOption.readTimestampUnbranched(date.getTime());
		}
		MetricThresholdConfigurationIndex index = globalStorage
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, historyAccessOption);
		if (fullyLoadConfiguration) {
			return index.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		}
		return index.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
	}
}
