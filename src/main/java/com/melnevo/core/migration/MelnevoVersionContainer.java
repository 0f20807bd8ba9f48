package com.melnevo.core.migration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Container that stores an object (the payload) together with the version of its file format, so that files written
 * by older Melnevo versions can be migrated when they are read. Written as XML (via XStream, with the container
 * class name as root element) or as JSON (<code>{"version": ..., "payload": ...}</code>).
 */
public class MelnevoVersionContainer {

	/** Pattern that finds the version element of the XML form. */
	private static final Pattern XML_VERSION_PATTERN = Pattern.compile("<version>\\s*([A-Za-z0-9_]+)\\s*</version>");

	/** Name of the version field. */
	private static final String VERSION_FIELD = "version";

	/** Name of the payload field. */
	private static final String PAYLOAD_FIELD = "payload";

	/** The name of the format version constant. */
	private final String version;

	/** The stored object. */
	private final Object payload;

	/** Constructor. */
	private MelnevoVersionContainer(String version, Object payload) {
		this.version = version;
		this.payload = payload;
	}

	/** Serializes the given object together with the given (current) version to XML. */
	public static <T, V extends Enum<V>> String toXml(T object, V currentVersion) {
		return createXStream(new String[0]).toXML(new MelnevoVersionContainer(currentVersion.name(), object));
	}

	/**
	 * Serializes the given object to an XML download.
	 * 
	 * @param headers
	 *            the custom headers of the result, e.g. for a file download.
	 * @param fieldsToOmit
	 *            names of fields of the object's class that are not written.
	 */
	public static <T, V extends Enum<V>> HttpResult toHttpResult(T object, V currentVersion,
			Map<String, String> headers, String[] fieldsToOmit) {
		XStream xstream = createXStream(new String[0]);
		for (String field : fieldsToOmit) {
			xstream.omitField(object.getClass(), field);
		}
		String xml = xstream.toXML(new MelnevoVersionContainer(currentVersion.name(), object));
		return new HttpResult(EMimeType.XML, xml, headers);
	}

	/** Reads an object from the given XML bytes (UTF-8), migrating it to the current version if needed. */
	public static <T, V extends Enum<V>> T fromXml(byte[] data, Class<T> expectedType, V currentVersion,
			String description) throws InternalServiceException {
		return fromXml(new String(data, StandardCharsets.UTF_8), expectedType, currentVersion, description);
	}

	/**
	 * Reads an object from the given XML, migrating it to the current version if needed.
	 * 
	 * @param description
	 *            what is read, for error messages (e.g. "project configuration").
	 */
	public static <T, V extends Enum<V>> T fromXml(String xml, Class<T> expectedType, V currentVersion,
			String description) throws InternalServiceException {
		Matcher matcher = XML_VERSION_PATTERN.matcher(xml);
		if (!matcher.find()) {
			throw new InternalServiceException("The " + description + " contains no version information.");
		}
		try {
			String migrated = migrate(xml, matcher.group(1), currentVersion, description);
			Object container = createXStream(new String[0]).fromXML(migrated);
			if (!(container instanceof MelnevoVersionContainer)) {
				throw new InternalServiceException("The " + description + " is not a versioned Melnevo file.");
			}
			return castPayload(((MelnevoVersionContainer) container).payload, expectedType, description);
		} catch (MigrationException e) {
			throw new InternalServiceException("Could not migrate " + description + ": " + e.getMessage(), e);
		} catch (XStreamException e) {
			throw new InternalServiceException("Could not read " + description + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads an object from the given JSON bytes (UTF-8). JSON files are only written in current versions, so a JSON
	 * file of another version cannot be read.
	 */
	public static <T, V extends Enum<V>> T fromJson(byte[] data, Class<T> expectedType, V currentVersion,
			String description) throws MigrationException {
		String json = new String(data, StandardCharsets.UTF_8);
		try {
			JsonObject container = JsonParser.parseString(json).getAsJsonObject();
			JsonElement versionElement = container.get(VERSION_FIELD);
			JsonElement payloadElement = container.get(PAYLOAD_FIELD);
			if (versionElement == null || payloadElement == null) {
				throw new MigrationException("The " + description + " is not a versioned Melnevo file.");
			}
			String payloadJson = migrate(payloadElement.toString(), versionElement.getAsString(), currentVersion,
					description);
			return JsonUtils.deserializeFromJson(payloadJson, expectedType);
		} catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			throw new MigrationException("Could not read " + description + ": " + e.getMessage(), e);
		} catch (JsonSerializationException e) {
			throw new MigrationException("Could not read " + description + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the version of the given file (XML or JSON), or empty if it has no version that is known to the given
	 * version enum.
	 */
	public static <V extends Enum<V>> Optional<V> extractVersion(byte[] data, V currentVersion) {
		String content = new String(data, StandardCharsets.UTF_8);
		String versionName = null;
		Matcher matcher = XML_VERSION_PATTERN.matcher(content);
		if (matcher.find()) {
			versionName = matcher.group(1);
		} else {
			try {
				JsonElement versionElement = JsonParser.parseString(content).getAsJsonObject().get(VERSION_FIELD);
				if (versionElement != null) {
					versionName = versionElement.getAsString();
				}
			} catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
				return Optional.empty();
			}
		}
		return findVersion(currentVersion.getDeclaringClass(), versionName);
	}

	/** Returns the message for data whose version is unknown (e.g. written by a newer Melnevo). */
	public static String createInvalidVersionErrorMessage(String description) {
		return "The version of the " + description
				+ " is unknown. It was probably created by a newer Melnevo version and cannot be read by this one.";
	}

	/** Applies all migration steps from the stored version up to the current version. */
	private static <V extends Enum<V>> String migrate(String content, String storedVersionName, V currentVersion,
			String description) throws MigrationException {
		Class<V> versionClass = currentVersion.getDeclaringClass();
		V storedVersion = findVersion(versionClass, storedVersionName)
				.orElseThrow(() -> new MigrationException(createInvalidVersionErrorMessage(description)));
		if (storedVersion.ordinal() > currentVersion.ordinal()) {
			throw new MigrationException(createInvalidVersionErrorMessage(description));
		}
		V[] versions = versionClass.getEnumConstants();
		for (int i = storedVersion.ordinal() + 1; i <= currentVersion.ordinal(); i++) {
			content = migrateStep(versions[i], content);
		}
		return content;
	}

	/** Migrates content of the previous version to the given version. */
	private static String migrateStep(Enum<?> version, String content) throws MigrationException {
		if (version instanceof IXmlFileVersion) {
			return ((IXmlFileVersion<?>) version).migrate(content);
		}
		if (version instanceof IJsonFileVersion) {
			return ((IJsonFileVersion<?>) version).migrate(content);
		}
		throw new MigrationException("Version " + version + " offers no migration.");
	}

	/** Returns the version constant with the given name. */
	private static <V extends Enum<V>> Optional<V> findVersion(Class<V> versionClass, String name) {
		if (name == null) {
			return Optional.empty();
		}
		for (V version : versionClass.getEnumConstants()) {
			if (version.name().equals(name)) {
				return Optional.of(version);
			}
		}
		return Optional.empty();
	}

	/** Casts the payload to the expected type. */
	private static <T> T castPayload(Object payload, Class<T> expectedType, String description)
			throws InternalServiceException {
		if (!expectedType.isInstance(payload)) {
			throw new InternalServiceException("The file does not contain a " + description + ".");
		}
		return expectedType.cast(payload);
	}

	/**
	 * Creates the XStream instance for reading and writing containers. Only Melnevo's own types and the standard
	 * types may be read.
	 */
	private static XStream createXStream(String[] additionalAllowedTypes) {
		XStream xstream = new XStream();
		xstream.allowTypesByWildcard(new String[] { "com.melnevo.**", "org.solmerio.**", "eu.galriro.**" });
		xstream.allowTypes(additionalAllowedTypes);
		return xstream;
	}
}
