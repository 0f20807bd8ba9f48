package org.solmerio.engine.index.configuration.project;

import java.util.Arrays;
import java.util.EnumSet;

import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Collects the metrics that the configurations of a project being created add to its (code) metric schema. */
public class MetricSchemaProxy {

	/** The schema of the added metrics. */
	private final MetricDirectorySchema schema = new MetricDirectorySchema();

	/**
	 * Adds the metric with the given definition. Its values are read from the given source, which is named by the
	 * metric id.
	 */
	public void addMetric(String metricId, IndexMetricSource source, String name, String description,
			EMetricValueType valueType, MetricDirectorySchemaEntry.EAggregation aggregation,
			EMetricProperty... properties) {
		EnumSet<EMetricProperty> propertySet = EnumSet.noneOf(EMetricProperty.class);
		propertySet.addAll(Arrays.asList(properties));
		schema.addEntry(new MetricDirectorySchemaEntry(name, description, aggregation, valueType, propertySet));
	}

	/** Returns the schema of the metrics added so far. */
	public MetricDirectorySchema getSchema() {
		return schema;
	}
}
