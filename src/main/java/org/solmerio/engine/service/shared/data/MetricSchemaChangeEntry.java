package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * A change of the schema of external metrics: the definition of a metric with
 * the given id in the given analysis group.
 */
public class MetricSchemaChangeEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the metric. */
	@JsonProperty("metricId")
	private final String metricId;

	/** The analysis group the metric belongs to. */
	@JsonProperty("analysisGroup")
	private final String analysisGroup;

	/** The definition of the metric. */
	@JsonProperty("metricDirectoryEntry")
	private final MetricDirectorySchemaEntry metricDirectoryEntry;

	/** Constructor. */
	@JsonCreator
	public MetricSchemaChangeEntry(@JsonProperty("metricId") String metricId,
			@JsonProperty("analysisGroup") String analysisGroup,
			@JsonProperty("metricDirectoryEntry") MetricDirectorySchemaEntry metricDirectoryEntry) {
		this.metricId = metricId;
		this.analysisGroup = analysisGroup;
		this.metricDirectoryEntry = metricDirectoryEntry;
	}

	/** Returns the id of the metric. */
	public String getMetricId() {
		return metricId;
	}

	/** Returns the analysis group the metric belongs to. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the definition of the metric. */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDirectoryEntry;
	}
}
