package com.melnevo.index.external.metrics;

import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Keeps the metric schema of the project in line with the custom external metrics described for the instance: a
 * described metric missing in the schema is added to it.
 */
@ASolmeRioProcessor(description = "Adds the custom external metrics to the metric schema of the project.")
public class ExternalMetricsSynchronizer extends SolmeRioProcessorBase {

	/** The descriptions of the custom external metrics. */
	@ASolmeRioFieldParameter(parameter = ExternalMetricsDescriptionIndex.INDEX_NAME, attribute = "r-global")
	public ExternalMetricsDescriptionIndex descriptionIndex;

	/** The metric schema of the project. */
	@ASolmeRioFieldParameter(parameter = MetricSchemaIndex.INDEX_NAME, attribute = "rw-index")
	public MetricSchemaIndex metricSchemaIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
			int added = 0;
			for (MetricSchemaChangeEntry metric : descriptionIndex.getAllMetrics()) {
				MetricDirectorySchemaEntry entry = metric.getMetricDirectoryEntry();
				if (schema.getValuePosition(entry.getName()) < 0) {
					schema.addEntry(entry);
					added++;
				}
			}
			if (added > 0) {
				metricSchemaIndex.setPublicSchema(schema);
			}
			getLogger().info("Added " + added + " custom external metrics to the metric schema");
			return true;
		} catch (StorageException e) {
			throw new SolmeRioException("Synchronizing the custom external metrics failed: " + e.getMessage(), e);
		}
	}
}
