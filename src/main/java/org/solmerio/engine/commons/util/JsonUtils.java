package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * Reads and writes JSON with one shared, configured Jackson object mapper. Objects are mapped by
 * their fields (any visibility), not by getters, leaving out fields marked {@link XStreamOmitField}; unknown
 * properties are ignored when reading.
 */
public class JsonUtils {

	/** The shared object mapper. */
	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

	/** The shared object mapper that also handles the java.time types. */
	private static final ObjectMapper JAVA8_OBJECT_MAPPER = createObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

	/** Creates an object mapper that maps objects by their fields. */
	private static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		mapper.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {

			/** Version of this class for serialization. */
			private static final long serialVersionUID = 1;

			/** Ignores the members marked {@link XStreamOmitField} as well. */
			@Override
			public boolean hasIgnoreMarker(AnnotatedMember member) {
				return member.hasAnnotation(XStreamOmitField.class) || super.hasIgnoreMarker(member);
			}
		});
		// Classes without a default constructor are created through their constructor, whose
		// parameters are matched to the fields by name (compiled with -parameters).
		mapper.registerModule(new ParameterNamesModule());
		return mapper;
	}

	/** Returns the shared object mapper. */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/**
	 * Writes the object as JSON. Objects given to this method must be serializable; a failure is
	 * a programming error and thrown as {@link IllegalStateException}.
	 */
	public static String serializeToJSON(Object object) {
		return write(OBJECT_MAPPER, object, false);
	}

	/** Writes the object as indented JSON. */
	public static String serializeToJSONPrettyPrinted(Object object) {
		return write(OBJECT_MAPPER, object, true);
	}

	/** Writes the object as JSON, supporting the java.time types. */
	public static String serializeJava8ObjectToJSON(Object object) {
		return write(JAVA8_OBJECT_MAPPER, object, false);
	}

	/** Writes the object with the mapper, indented if requested. */
	private static String write(ObjectMapper mapper, Object object, boolean prettyPrint) {
		try {
			if (prettyPrint) {
				return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
			}
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Could not serialize object of " + object.getClass() + " to JSON", e);
		}
	}

	/** Reads the JSON as a tree. */
	public static JsonNode deserializeFromJson(String json) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readTree(json);
		} catch (IOException e) {
			throw new JsonSerializationException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	/** Reads the JSON as an object of the class. The JSON literal null gives null. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new JsonSerializationException("Could not read JSON as " + type.getName() + ": " + e.getMessage(),
					e);
		}
	}

	/** Reads the JSON as an object of the referenced type. */
	public static <T> T deserializeFromJson(String json, TypeReference<T> type) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new JsonSerializationException("Could not read JSON as " + type.getType() + ": " + e.getMessage(),
					e);
		}
	}

	/**
	 * Reads the JSON as an object of the class. Throws a {@link JsonSerializationException} if the
	 * JSON is null or empty or gives null.
	 */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type)
			throws JsonSerializationException {
		if (json == null || json.isBlank()) {
			throw new JsonSerializationException("Expected JSON for " + type.getName() + " but got none", null);
		}
		T result = deserializeFromJson(json, type);
		if (result == null) {
			throw new JsonSerializationException("JSON for " + type.getName() + " was null", null);
		}
		return result;
	}

	/** Returns the JSON indented. */
	public static String prettyPrintJSON(String json) throws JsonSerializationException {
		return serializeToJSONPrettyPrinted(deserializeFromJson(json));
	}

	/** Returns whether the string is valid JSON. */
	public static boolean isValidJson(String json) {
		if (json == null) {
			return false;
		}
		try {
			OBJECT_MAPPER.readTree(json);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the value of the key in the object, trying the key with a first upper case letter
	 * first and then with a first lower case letter. A JSON null value is returned as present.
	 */
	public static Optional<JsonElement> getWithCapitalizedOrLowercaseKey(JsonObject object, String key) {
		if (key.isEmpty()) {
			return Optional.empty();
		}
		String capitalized = Character.toUpperCase(key.charAt(0)) + key.substring(1);
		String lowercase = Character.toLowerCase(key.charAt(0)) + key.substring(1);
		for (String candidate : new String[] { capitalized, lowercase }) {
			JsonElement value = object.get(candidate);
			if (value != null) {
				return Optional.of(value);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the value of the key in the Jackson object node, trying the key with a first upper case letter first
	 * and then with a first lower case letter. A JSON null value is returned as present.
	 */
	public static Optional<JsonNode> getWithCapitalizedOrLowercaseKey(JsonNode object, String key) {
		if (key.isEmpty()) {
			return Optional.empty();
		}
		String capitalized = Character.toUpperCase(key.charAt(0)) + key.substring(1);
		String lowercase = Character.toLowerCase(key.charAt(0)) + key.substring(1);
		for (String candidate : new String[] { capitalized, lowercase }) {
			JsonNode value = object.get(candidate);
			if (value != null) {
				return Optional.of(value);
			}
		}
		return Optional.empty();
	}
}
