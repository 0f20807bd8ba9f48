package com.melnevo.index.migration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

/**
 * Holds a serialized project configuration during a JSON migration: the connectors are deserialized so that
 * migrations can change them, all other properties are kept as they are and written back unchanged.
 */
public class ProjectConfigurationHolder {

	/** The connectors of the project configuration. */
	@JsonProperty("connectors")
	public List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** All other properties of the project configuration, in their original order. */
	@JsonIgnore
	private final Map<String, Object> otherProperties = new LinkedHashMap<>();

	/** Keeps a property that is not handled by the migration. */
	@JsonAnySetter
	public void setOtherProperty(String name, Object value) {
		otherProperties.put(name, value);
	}

	/** Returns the properties that are not handled by the migration, for serialization. */
	@JsonAnyGetter
	public Map<String, Object> getOtherProperties() {
		return otherProperties;
	}
}
