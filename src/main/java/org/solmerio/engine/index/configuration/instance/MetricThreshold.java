package org.solmerio.engine.index.configuration.instance;

import java.util.EnumSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A configured threshold for a metric: which metric (and sub path) it rates, under which name it is
 * shown, the assessment specification (the bounds for yellow and red) and options for the
 * evaluation.
 */
public class MetricThreshold extends MetricThresholdBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the rated metric. */
	@JsonProperty("metricName")
	private String metricName;

	/** The sub path the metric is read for, or null for the whole project. */
	@JsonProperty("subPath")
	private String subPath;

	/** The name under which the threshold is shown; the metric name if null. */
	@JsonProperty("displayName")
	private String displayName;

	/** The specification of the bounds, or null if the threshold only shows the metric. */
	@JsonProperty("assessmentSpecification")
	private String assessmentSpecification;

	/** Options for the evaluation. */
	@JsonProperty("evaluationOptions")
	private final Set<EThresholdEvaluationOption> evaluationOptions = EnumSet
			.noneOf(EThresholdEvaluationOption.class);

	/** Constructor for a threshold that only shows the given metric for the whole project. */
	public MetricThreshold(String metricName) {
		this.metricName = metricName;
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private MetricThreshold() {
		// fields are set by deserialization
	}

	/** Returns the name of the rated metric. */
	public String getMetricName() {
		return metricName;
	}

	/** {@inheritDoc} */
	@Override
	public String getSubPath() {
		return subPath;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName() {
		if (displayName == null) {
			return metricName;
		}
		return displayName;
	}

	/** Returns the specification of the bounds, or null if the threshold only shows the metric. */
	public String getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Returns the options for the evaluation. */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {
		return evaluationOptions;
	}
}
