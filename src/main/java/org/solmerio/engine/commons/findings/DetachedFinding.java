package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A finding that is not attached to any analysis structure: a message in a group of a category,
 * at a location, with optional further locations, a statement path and properties.
 */
public class DetachedFinding implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the finding group. */
	@JsonProperty("groupName")
	private final String groupName;

	/** The name of the finding category. */
	@JsonProperty("categoryName")
	private final String categoryName;

	/** The message. */
	@JsonProperty("message")
	private final String message;

	/** The location. */
	@JsonProperty("location")
	private ElementLocation location;

	/** Further locations that belong to the finding (e.g. the other instances of a clone). */
	@JsonProperty("siblingLocations")
	private final List<ElementLocation> siblingLocations = new ArrayList<>();

	/** The statements that lead to the finding, empty if there are none. */
	@JsonProperty("statementPath")
	private final List<StatementPathElement> statementPath = new ArrayList<>();

	/** Further properties by name. */
	@JsonProperty("properties")
	private final Map<String, Object> properties = new HashMap<>();

	/** Constructor. */
	@JsonCreator
	public DetachedFinding(@JsonProperty("groupName") String groupName, @JsonProperty("categoryName") String categoryName,
			@JsonProperty("message") String message, @JsonProperty("location") ElementLocation location) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
	}

	/** Copy constructor. The lists and properties are copied, their elements are shared. */
	public DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location);
		siblingLocations.addAll(other.siblingLocations);
		statementPath.addAll(other.statementPath);
		properties.putAll(other.properties);
	}

	/** Returns the name of the finding group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the finding category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the text that describes the location. */
	public String getLocationString() {
		return location.toLocationString();
	}

	/** Returns the further locations (modifiable). */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/** Returns the statements that lead to the finding (modifiable). */
	public List<StatementPathElement> getStatementPath() {
		return statementPath;
	}

	/** Returns the properties by name (modifiable). */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Sets a property. */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return categoryName + "/" + groupName + ": " + message + " @ " + location;
	}
}
