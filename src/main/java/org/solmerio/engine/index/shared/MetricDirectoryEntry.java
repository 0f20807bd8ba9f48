package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The metric values of a directory (or file) with the given uniform path, in the order of a
 * {@link MetricDirectorySchema}, and the metric values of its direct children by their names.
 */
@ExportToJavaScript
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The values; {@code null} elements are missing values. */
	@JsonProperty("values")
	private Object[] values;

	/** The values of the children by child name. */
	@JsonProperty("childMetrics")
	private final Map<String, Object[]> childMetrics = new LinkedHashMap<>();

	/** Creates an entry with the default values of the schema's value types. */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		this.uniformPath = uniformPath;
		this.values = new Object[schema.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = schema.getEntry(i).getValueType().getDefaultValue();
		}
	}

	/** Creates an entry with a copy of the given values. */
	public MetricDirectoryEntry(String uniformPath, Object[] values) {
		this.uniformPath = uniformPath;
		this.values = Arrays.copyOf(values, values.length);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the values (not a copy). */
	public Object[] getValues() {
		return values;
	}

	/** Replaces the values. */
	public void setValues(Object[] values) {
		this.values = values;
	}

	/** Returns the value at the given position. */
	public Object getValue(int position) {
		return values[position];
	}

	/** Returns the value at the given position as double (the value must be a number). */
	public double getDoubleValue(int position) {
		return ((Number) values[position]).doubleValue();
	}

	/** Returns the value at the given position, or the default if the position is out of range or has no value. */
	public Object getValueOrDefault(int position, Object defaultValue) {
		if (position < 0 || position >= values.length || values[position] == null) {
			return defaultValue;
		}
		return values[position];
	}

	/** Sets the value at the given position. */
	public void setValue(int position, Object value) {
		values[position] = value;
	}

	/** Returns whether some value is missing ({@code null}). */
	@JsonIgnore
	public boolean isIncomplete() {
		return Arrays.asList(values).contains(null);
	}

	/** Returns whether there are values for children. */
	public boolean hasChildren() {
		return !childMetrics.isEmpty();
	}

	/** Returns the values of the children by child name (the map itself). */
	@JsonIgnore
	public Map<String, Object[]> getChildMetricsMap() {
		return childMetrics;
	}

	/** Sets the values of the child with the given name. */
	public void setChildMetrics(String childName, Object[] childValues) {
		childMetrics.put(childName, childValues);
	}

	/** Sets the values of a child from an entry, whose uniform path is the child's name. */
	public void insertOrUpdateChild(MetricDirectoryEntry child) {
		childMetrics.put(child.getUniformPath(), child.getValues());
	}

	/** Removes the values of the child with the given name. */
	public void removeChild(String childName) {
		childMetrics.remove(childName);
	}

	/** Orders entries by uniform path. */
	@Override
	public int compareTo(MetricDirectoryEntry other) {
		return uniformPath.compareTo(other.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath + ": " + Arrays.toString(values);
	}
}
