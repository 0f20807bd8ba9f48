package org.solmerio.engine.index.resource.metrics;

/** The source of a metric whose values are stored in the {@link MetricsIndex}, in the partition of the metric's id. */
public class IndexMetricSource {

	/** The partition of the metrics index holding the values. */
	private final String partition;

	/** Constructor. */
	public IndexMetricSource(String partition) {
		this.partition = partition;
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}
}
