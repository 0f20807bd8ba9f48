package com.melnevo.service.audit.latex;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

/** Reads the metric values of a uniform path of a project, labelled for the tables of an audit export. */
public class ProjectDataAccessor {

	/** The label of the project in the tables. */
	private final String label;

	/** The metric values of the path, <code>null</code> if the path has none. */
	private final MetricDirectoryEntry entry;

	/** The schema of the metric values. */
	private final MetricDirectorySchema schema;

	/** Constructor: reads the metric values of the given path. */
	public ProjectDataAccessor(String label, String uniformPath, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		this.label = label;
		this.entry = metricDirectoryIndex.getValue(uniformPath);
		this.schema = schema;
	}

	/** @see #label */
	public String getLabel() {
		return label;
	}

	/** Returns the value of the metric with the given name, <code>null</code> if there is none. */
	public Object getMetricValue(String metricName) {
		int position = schema.getValuePosition(metricName);
		if (entry == null || position < 0) {
			return null;
		}
		return entry.getValue(position);
	}
}
