package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Describes one metric (one value position) of a {@link MetricDirectorySchema}. */
@ExportToJavaScript
public class MetricDirectorySchemaEntry implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** How values of a metric are aggregated from children to their parent. */
	@ExportToJavaScript
	public enum EAggregation {

		/** The parent value is the sum of the child values. */
		SUM;
	}

	/** The name of the metric. */
	@JsonProperty("name")
	private final String name;

	/** The description of the metric. */
	@JsonProperty("description")
	private final String description;

	/** How values are aggregated. */
	@JsonProperty("aggregation")
	private final EAggregation aggregation;

	/** The type of the values. */
	@JsonProperty("valueType")
	private final EMetricValueType valueType;

	/** The properties of the metric. */
	@JsonProperty("properties")
	private final EnumSet<EMetricProperty> properties;

	/** Creates a schema entry. */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty("name") String name,
			@JsonProperty("description") String description, @JsonProperty("aggregation") EAggregation aggregation,
			@JsonProperty("valueType") EMetricValueType valueType,
			@JsonProperty("properties") EnumSet<EMetricProperty> properties) {
		this.name = name;
		this.description = description;
		this.aggregation = aggregation;
		this.valueType = valueType;
		if (properties == null) {
			this.properties = EnumSet.noneOf(EMetricProperty.class);
		} else {
			this.properties = EnumSet.copyOf(properties);
		}
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the aggregation. */
	public EAggregation getAggregation() {
		return aggregation;
	}

	/** Returns the value type. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns a copy of the properties. */
	public EnumSet<EMetricProperty> getProperties() {
		return EnumSet.copyOf(properties);
	}

	/** Returns whether the metric has the given property. */
	public boolean hasProperty(EMetricProperty property) {
		return properties.contains(property);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MetricDirectorySchemaEntry)) {
			return false;
		}
		MetricDirectorySchemaEntry other = (MetricDirectorySchemaEntry) obj;
		return Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& aggregation == other.aggregation && valueType == other.valueType
				&& properties.equals(other.properties);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(name, description, aggregation, valueType, properties);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
