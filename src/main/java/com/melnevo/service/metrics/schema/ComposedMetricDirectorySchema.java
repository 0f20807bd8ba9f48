package com.melnevo.service.metrics.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Collects several metric directory schemas (e.g. those that different analysis profiles produce for the same path)
 * and merges them into one schema that contains every metric once.
 */
public class ComposedMetricDirectorySchema {

	/** The collected schemas, in the order they were added. */
	private final List<MetricDirectorySchema> schemas = new ArrayList<>();

	/** Adds a schema. */
	public void add(MetricDirectorySchema schema) {
		schemas.add(schema);
	}

	/**
	 * Returns a schema with all entries of the added schemas. If several schemas contain a metric of the same name,
	 * the entry of the schema added first is used.
	 */
	public MetricDirectorySchema getMergedResult() {
		MetricDirectorySchema result = new MetricDirectorySchema();
		Set<String> addedMetrics = new HashSet<>();
		for (MetricDirectorySchema schema : schemas) {
			for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
				if (addedMetrics.add(entry.getName())) {
					result.addEntry(entry);
				}
			}
		}
		return result;
	}
}
