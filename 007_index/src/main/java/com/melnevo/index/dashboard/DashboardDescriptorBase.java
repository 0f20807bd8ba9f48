package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Generic serialized representation of a dashboard where clients can store arbitrary data (the dashboard descriptor).
 */
public abstract class DashboardDescriptorBase implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The string separating the owner and name. */
	public static final String QUALIFIED_NAME_SEPARATOR = "/";

	/** Identifier to uniquely identify the dashboard. */
	@JsonProperty("id")
	protected @Nullable UUID id;

	/** The name of the dashboard */
	@JsonProperty("name")
	public String name;

	/** The group this dashboard belongs to, or null. */
	@JsonProperty("group")
	public @Nullable String group;

	/**
	 * The user who stored this dashboard or null for backward compatibility
	 */
	@JsonProperty("owner")
	public @Nullable String owner;

	/** The JSON-encoded contents of the dashboard descriptor */
	@JsonIgnore
	private String descriptorJSON;

	/** Returns the UUID which uniquely identifies this dashboard. */
	public UUID getId() {
		// Null until setId or generateId runs. The indexes key dashboards by this id, so it must
		// be set before storing.
		return id;
	}

	/**
	 * Sets the id.
	 */
	public void setId(UUID newId) {
		this.id = newId;
	}

	/** Generates a new ID for the dashboard. */
	public void generateId() {
		// Replaces any existing id, so a stored dashboard saved again afterwards lands under a new
		// key.
		this.id = UUID.randomUUID();
	}

	/** Returns the qualified name of this dashboard. */
	public String getQualifiedName() {
		return owner + QUALIFIED_NAME_SEPARATOR + name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/**
	 * JSON-getter for the descriptor. The descriptor is serialized as a string, but we want it to appear as a full JSON
	 * node, hence the annotation.
	 */
	@JsonGetter("descriptor")
	public JsonNode getDescriptor() {
		try {
			// Parses the stored string on every call. Only setDescriptor writes the field, so it
			// always holds serializer output.
			return JsonUtils.deserializeFromJson(descriptorJSON);
		} catch (JsonSerializationException e) { // This can only happen if we accidentally set the
			// descriptorJSON field with invalid JSON.
			// Hence, we should always convert
			// JsonSerializationExceptions into runtime ones.
			throw new AssertionError("We expect that only valid JSON is stored in the dashboard descriptorJSON field!",
					e);
		}
	}

	/**
	 * Retrieves the descriptorJSON as Json-string.
	 */
	public String getDescriptorAsJson() {
		// Returns the raw string without parsing. It is null if no descriptor was ever set.
		return descriptorJSON;
	}

	/** JSON-setter for the descriptor, the mirror for {@link #getDescriptor()}. */
	@JsonSetter("descriptor")
	public void setDescriptor(JsonNode descriptor) {
		// The node is kept only as a string, so the class stays Serializable without holding a
		// JsonNode.
		descriptorJSON = JsonUtils.serializeToJSON(descriptor);
	}

}
