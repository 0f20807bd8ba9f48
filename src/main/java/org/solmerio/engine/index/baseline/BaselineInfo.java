package org.solmerio.engine.index.baseline;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A baseline: a named point in time of a project that changes (e.g. of findings) are compared against. */
@ExportToJavaScript
public class BaselineInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** The timestamp of the baseline. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Creates a baseline. */
	@JsonCreator
	public BaselineInfo(@JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("timestamp") long timestamp) {
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}
}
