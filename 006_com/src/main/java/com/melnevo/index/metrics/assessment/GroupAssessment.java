package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Maps a metric group name to its rating and the assessments of the metrics in that group.
 */
@ExportToJavaScript
public class GroupAssessment implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The name property. */
	private static final String NAME_PROPERTY = "name";

	/** The rating property. */
	private static final String RATING_PROPERTY = "rating";

	/** The metrics property. */
	private static final String METRICS_PROPERTY = "metrics";

	/**
	 * The same key constants name both the fields and the creator parameters, so changing a
	 * constant changes the JSON written and the JSON read back.
	 */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	@JsonProperty(RATING_PROPERTY)
	private final ETrafficLightColor rating;

	@JsonProperty(METRICS_PROPERTY)
	private final List<MetricAssessment> metrics;

	/** Main constructor. */
	@JsonCreator
	public GroupAssessment(
			@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(RATING_PROPERTY) ETrafficLightColor metricRating,
			@JsonProperty(METRICS_PROPERTY) List<MetricAssessment> metrics) {
		// The list is stored as passed and returned as is by getMetrics, so changes the caller
		// makes to it later show up in this assessment.
		this.name = name;
		// The creator parameter is called metricRating but holds the rating of the whole group.
		this.rating = metricRating;
		this.metrics = metrics;
	}

	/** The {@link #name}. */
	public String getName() {
		return name;
	}

	/**
	 * Getter for the {@link #rating}.
	 */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** Returns the {@link #metrics}. */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "GroupAssessment [name=" + name + ", rating=" + rating + ", metrics=" + metrics + "]";
	}

}
