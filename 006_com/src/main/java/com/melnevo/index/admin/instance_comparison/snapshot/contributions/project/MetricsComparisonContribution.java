/*
 * Holds a project's metric schema and its metric values, and pairs them by index into a map from
 * metric name to value text for comparison.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * Contains the metrics of a project to compare them across Melnevo instances.
 */
public class MetricsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private final MetricDirectorySchema schema;

	private final MetricDirectoryEntry entry;

	/** Constructor */
	public MetricsComparisonContribution(String contributor, String project, MetricDirectorySchema schema,
			MetricDirectoryEntry entry) {
		super(contributor, project);
		this.schema = schema;
		this.entry = entry;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getValues() {
		Map<String, String> result = new HashMap<>();
		for (int i = 0; i < schema.size(); i++) {
			String value = "n/a";
			// A value is read only where the entry has one. With a schema of 3 metrics and an
			// entry of 2 values, the third metric name maps to "n/a".
			if (i < entry.getValues().length) {
				value = String.valueOf(entry.getValue(i));
			}
			result.put(schema.getEntry(i).getName(), value);
		}
		return result;
	}
}
