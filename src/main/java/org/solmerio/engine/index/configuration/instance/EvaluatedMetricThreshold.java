package org.solmerio.engine.index.configuration.instance;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A metric threshold with the bounds that applied at a given date.
 */
public class EvaluatedMetricThreshold extends MetricThresholdBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The evaluated threshold. */
	@JsonProperty("threshold")
	private final MetricThreshold threshold;

	/** The date the bounds apply to. */
	@JsonProperty("evaluationDate")
	private final Date evaluationDate;

	/** The bound from which on the value is rated yellow. */
	@JsonProperty("yellowThreshold")
	private final double yellowThreshold;

	/** The bound from which on the value is rated red. */
	@JsonProperty("redThreshold")
	private final double redThreshold;

	/** Constructor. */
	public EvaluatedMetricThreshold(MetricThreshold threshold, Date evaluationDate, double yellowThreshold,
			double redThreshold) {
		this.threshold = threshold;
		this.evaluationDate = evaluationDate;
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** {@inheritDoc} */
	@Override
	public String getSubPath() {
		return threshold.getSubPath();
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName() {
		return threshold.getDisplayName();
	}
}
