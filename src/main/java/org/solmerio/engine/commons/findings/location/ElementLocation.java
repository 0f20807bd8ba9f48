package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The location of a finding that covers a whole element (file). Subclasses locate it more
 * precisely.
 */
@ExportToJavaScript
public class ElementLocation implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The location of the element as it was given, e.g. a file system path. */
	@JsonProperty("location")
	private final String location;

	/** The uniform path of the element. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Creates a location of the element whose location is its uniform path. */
	public ElementLocation(String uniformPath) {
		this(uniformPath, uniformPath);
	}

	/** Constructor. */
	@JsonCreator
	public ElementLocation(@JsonProperty("location") String location, @JsonProperty("uniformPath") String uniformPath) {
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Returns the location of the element as it was given, e.g. a file system path. */
	public String getLocation() {
		return location;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns a text that describes the location, here the uniform path. */
	public String toLocationString() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		ElementLocation other = (ElementLocation) obj;
		return Objects.equals(location, other.location) && Objects.equals(uniformPath, other.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(location, uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toLocationString();
	}
}
