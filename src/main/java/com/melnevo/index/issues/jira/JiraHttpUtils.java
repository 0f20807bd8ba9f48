package com.melnevo.index.issues.jira;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Calls Jira's REST API (version 2) with basic authentication and configured cookies.
 */
public class JiraHttpUtils {

	/** Path of the REST resource listing all fields. */
	private static final String JIRA_REST_API_FIELD_URL = "rest/api/2/field";

	/** Server type used in error messages. */
	private static final String SERVER_TYPE = "Jira";

	/** Schema type of fields whose values are users. */
	private static final String USER_SCHEMA_TYPE = "user";

	/** Timeout of a request: five minutes. */
	private static final long TIMEOUT_MILLISECONDS = DateUtils.minutesToMilliseconds(5);

	/**
	 * Returns the URI of the given REST path (relative, e.g. "rest/api/2/project") on the Jira server with the given
	 * base URL.
	 */
	public static URI buildUri(String url, String restPath) throws URISyntaxException {
		String baseUrl = url;
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return new URI(baseUrl + restPath);
	}

	/**
	 * Fetches the given REST path (relative to the Jira URL) and returns the body of the answer.
	 *
	 * @throws BugTrackerException
	 *             if Jira answers with an error status
	 */
	public static String getEntityAsJsonString(String url, String username, String password, String restPath,
			List<String> cookies) throws ParseException, IOException, URISyntaxException, BugTrackerException {
		URI uri = buildUri(url, restPath);
		HttpClientContext context = HttpClientUtils.getContext(url, username, password, cookies);
		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLISECONDS).build();
				CloseableHttpResponse response = HttpClientUtils.executeGet(httpClient, uri, context)) {
			HttpClientUtils.checkStatusCode(response.getStatusLine(), SERVER_TYPE, uri, BugTrackerException::new);
			if (response.getEntity() == null) {
				return "";
			}
			return EntityUtils.toString(response.getEntity());
		}
	}

	/**
	 * Returns the ids of all custom fields that Jira offers by their display names. If two fields share a name, the
	 * first one is kept.
	 */
	public static Map<String, String> getCustomFieldMapping(String url, String username, String password,
			List<String> cookies) throws URISyntaxException, BugTrackerException, IOException {
		Map<String, String> idsByName = new LinkedHashMap<>();
		for (CustomJiraField field : getCustomFields(url, username, password, cookies)) {
			idsByName.putIfAbsent(field.getName(), field.getFieldId());
		}
		return idsByName;
	}

	/** Returns all custom fields that Jira offers. */
	public static List<CustomJiraField> getCustomFields(String url, String username, String password,
			List<String> cookies) throws URISyntaxException, BugTrackerException, IOException {
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_FIELD_URL, cookies);
		List<CustomJiraField> fields = new ArrayList<>();
		try {
			JsonElement root = JsonParser.parseString(json);
			if (!root.isJsonArray()) {
				throw new BugTrackerException("Expected a list of fields but got: " + json);
			}
			for (JsonElement element : root.getAsJsonArray()) {
				if (!element.isJsonObject()) {
					continue;
				}
				JsonObject field = element.getAsJsonObject();
				if (!getBoolean(field, "custom") || !field.has("id") || !field.has("name")) {
					continue;
				}
				boolean user = false;
				JsonElement schema = field.get("schema");
				if (schema != null && schema.isJsonObject()) {
					JsonObject schemaObject = schema.getAsJsonObject();
					user = USER_SCHEMA_TYPE.equals(getString(schemaObject, "type"))
							|| USER_SCHEMA_TYPE.equals(getString(schemaObject, "items"));
				}
				fields.add(new CustomJiraField(field.get("id").getAsString(), field.get("name").getAsString(), user));
			}
		} catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			throw new BugTrackerException("Could not read the fields of Jira: " + e.getMessage(), e);
		}
		return fields;
	}

	/** Returns the boolean member of the object, or false if it is missing or no boolean. */
	private static boolean getBoolean(JsonObject object, String member) {
		JsonElement element = object.get(member);
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
				&& element.getAsBoolean();
	}

	/** Returns the string member of the object, or null if it is missing or no primitive. */
	private static String getString(JsonObject object, String member) {
		JsonElement element = object.get(member);
		if (element == null || !element.isJsonPrimitive()) {
			return null;
		}
		return element.getAsString();
	}
}
