package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Stores the different values which are important for building an assessment for a given metric.
 */
@ExportToJavaScript
public class MetricAssessment implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The metric name property. */
	private static final String METRIC_NAME_PROPERTY = "name";

	/** The description property. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** The valueType property. */
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	/** The aggregation property. */
	private static final String AGGREGATION_PROPERTY = "aggregation";

	/** The properties property. */
	private static final String PROPERTIES_PROPERTY = "properties";

	/** The string value property. */
	private static final String STRING_VALUE_PROPERTY = "stringValue";

	/** The formatted text value property. */
	private static final String FORMATTED_TEXT_VALUE_PROPERTY = "formattedTextValue";

	/** The value property. */
	private static final String VALUE_PROPERTY = "value";

	/** The rating property. */
	private static final String RATING_PROPERTY = "rating";

	/** The trend property. */
	private static final String TREND_PROPERTY = "trend";

	/** The trendDelta property. */
	private static final String TREND_DELTA_PROPERTY = "trendDelta";

	/** The availableInProject property. */
	private static final String AVAILABLE_IN_PROJECT_PROPERTY = "availableInProject";

	/** The metricThresholds property. */
	private static final String METRIC_THRESHOLDS_PROPERTY = "metricThresholds";

	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String name;

	/**
	 * This has no creator parameter; the constructor always derives it from the metric name and
	 * the threshold.
	 */
	@JsonProperty("displayName")
	private final String displayName;

	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	@JsonProperty(VALUE_PROPERTY)
	private final Object value;

	@JsonProperty(STRING_VALUE_PROPERTY)
	private final String stringValue;

	@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY)
	private final String formattedTextValue;

	/** If set it refers to a specific file in this metric. */
	@JsonProperty("subPath")
	@Nullable
	private final String subPath;

	/** The type of the metric. */
	@JsonProperty(VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	@JsonProperty(RATING_PROPERTY)
	private final ETrafficLightColor rating;

	@JsonProperty(TREND_PROPERTY)
	private final ETrend trend;

	@JsonProperty(TREND_DELTA_PROPERTY)
	private final String trendDelta;

	@JsonProperty(PROPERTIES_PROPERTY)
	private final EnumSet<EMetricProperty> properties;

	@JsonProperty(AGGREGATION_PROPERTY)
	private final MetricDirectorySchemaEntry.EAggregation aggregation;

	@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY)
	private final boolean availableInProject;

	@JsonProperty(METRIC_THRESHOLDS_PROPERTY)
	private final EvaluatedMetricThreshold metricThresholds;

	/**
	 * Creates a new {@link MetricAssessment} taking all metadata and configuration from the given {@link IMetricValue}.
	 */
	public MetricAssessment(
			IMetricValue<?> value,
			ETrafficLightColor rating,
			ETrend trend,
			String trendDelta,
			EvaluatedMetricThreshold metricThreshold
	) {
		// Takes the schema entry from the value itself and always marks the metric as available in
		// the project.
		this(value.getSchemaEntry(), value, rating, trend, trendDelta, metricThreshold, true);
	}

	/**
	 * Creates a new {@link MetricAssessment} taking the metadata from the given schema entry and the values from the
	 * given {@link IMetricValue}.
	 */
	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value,
			ETrafficLightColor rating, ETrend trend, String trendDelta, EvaluatedMetricThreshold metricThreshold,
			boolean availableInProject) {
		// The literal "null" is passed to both text renderings of the value. Rating and trend come
		// in the opposite order to the creator's parameters; the two are different enum types, so
		// swapping them will not compile.
		this(schemaEntry.getName(), schemaEntry.getDescription(), schemaEntry.getValueType(),
				schemaEntry.getAggregation(), schemaEntry.getProperties(), value.getOrNull(), value.toParseableString("null"),
				value.toDisplayText("null"), trend, rating, trendDelta, availableInProject, metricThreshold);
	}

	/**
	 * Creates a new instance whose state will be set by {@link com.fasterxml.jackson.databind.ObjectMapper}.
	 */
	@JsonCreator
	public MetricAssessment(
			@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
			@JsonProperty(AGGREGATION_PROPERTY) MetricDirectorySchemaEntry.EAggregation aggregation,
			@JsonProperty(PROPERTIES_PROPERTY) EnumSet<EMetricProperty> properties,
			@JsonProperty(VALUE_PROPERTY) Object value,
			@JsonProperty(STRING_VALUE_PROPERTY) String stringValue,
			@JsonProperty(FORMATTED_TEXT_VALUE_PROPERTY) String formattedTextValue,
			@JsonProperty(TREND_PROPERTY) ETrend trend,
			@JsonProperty(RATING_PROPERTY) ETrafficLightColor rating,
			@JsonProperty(TREND_DELTA_PROPERTY) String trendDelta,
			@JsonProperty(AVAILABLE_IN_PROJECT_PROPERTY) boolean availableInProject,
			@JsonProperty(METRIC_THRESHOLDS_PROPERTY) EvaluatedMetricThreshold metricThreshold) {

		this.name = metricName;
		// Uses the threshold's display name when a threshold is given, otherwise the metric name.
		this.displayName = getMetricDisplayName(metricName, metricThreshold);
		this.description = description;
		this.valueType = valueType;
		this.aggregation = aggregation;
		this.properties = properties;
		this.value = value;
		this.stringValue = stringValue;
		this.formattedTextValue = formattedTextValue;
		this.trend = trend;
		this.rating = rating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;
		// The sub path comes only from the threshold and is null without one. It has no creator
		// parameter of its own.
		this.subPath = metricThreshold == null ? null : metricThreshold.getSubPath();
	}

	/**
	 * Accepts the base threshold type so that any threshold kind can supply the display name.
	 */
	private static String getMetricDisplayName(String metricName, MetricThresholdBase metricThreshold) {
		if (metricThreshold == null) {
			return metricName;
		} else {
			return metricThreshold.getDisplayName();
		}
	}

	/** Returns the {@link #rating}. */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** Returns the {@link #valueType}. */
	public EMetricValueType getType() {
		return valueType;
	}

	/** Returns the {@link #value}. */
	public Object getValue() {
		return value;
	}

	/** Returns the {@link #formattedTextValue}. */
	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	/** Returns the string value. */
	public String getStringValue() {
		return stringValue;
	}

	/** The {@link #name}. */
	public String getName() {
		return name;
	}

	/** The {@link #name}. */
	public String getMetricName() {
		// Same as getName.
		return getName();
	}

	/** The {@see MetricThresholdBase displayName}. */
	public String getDisplayName() {
		return displayName;
	}

	/** The {@link #aggregation}. */
	public MetricDirectorySchemaEntry.EAggregation getAggregation() {
		return aggregation;
	}

	/** The {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** Getter for the {@link #properties}. */
	public EnumSet<EMetricProperty> getProperties() {
		return properties;
	}

	/** Returns the {@link #trendDelta}. */
	public String getTrendDelta() {
		return trendDelta;
	}

	/** Returns the {@link #availableInProject}. */
	public boolean isAvailableInProject() {
		return availableInProject;
	}

	/** Returns the {@link #valueType}. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns the {@link #trend}. */
	public ETrend getTrend() {
		return trend;
	}

	/**
	 * Returns the {@link EvaluatedMetricThreshold}.
	 */
	public EvaluatedMetricThreshold getMetricThreshold() {
		return metricThresholds;
	}

	/**
	 * If set it refers to a specific file in this metric.
	 */
	public String getSubPath() {
		return subPath;
	}

	/**
	 * Compares every field, including the derived display name and sub path. Keep this field list
	 * in step with hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricAssessment that = (MetricAssessment) o;
		// The value is compared with Objects.equals, so the result relies on the stored value
		// object's own equals.
		return availableInProject == that.availableInProject && Objects.equals(name, that.name)
				&& Objects.equals(displayName, that.displayName) && Objects.equals(description,
				that.description) && Objects.equals(value, that.value) && Objects.equals(stringValue,
				that.stringValue) && Objects.equals(formattedTextValue, that.formattedTextValue)
				&& Objects.equals(subPath, that.subPath) && valueType == that.valueType
				&& rating == that.rating && trend == that.trend && Objects.equals(trendDelta,
				that.trendDelta) && Objects.equals(properties, that.properties)
				&& aggregation == that.aggregation && Objects.equals(metricThresholds, that.metricThresholds);
	}

	/**
	 * Must hash the same fields that equals compares, or equal assessments could land in different
	 * hash buckets.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, displayName, description, value, stringValue, formattedTextValue, subPath,
				valueType, rating, trend, trendDelta, properties, aggregation, availableInProject, metricThresholds);
	}
}
