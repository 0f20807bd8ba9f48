package com.melnevo.index.issues.jira;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for converting a given JSON String containing {@link MelnevoIssue}s into a meaningful java data representation.
 */
public class JiraIssueParser {

	/** Key of elements containing the total {@link MelnevoIssue} count of a request */
	private static final String TOTAL_ISSUES_KEY = "total";

	/** Key of elements containing all requested {@link MelnevoIssue}s */
	private static final String ISSUES_KEY = "issues";

	/** Key of the name entry of JSON objects */
	private static final String NAME_KEY = "name";

	/** Key of the fields element of the JSON response */
	private static final String FIELDS_KEY = "fields";

	/** Comma delimiter */
	private static final String COMMA = ",";

	/** Field name for the sprint field */
	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	/** List of fields to retrieve from the REST API. */
	public static final List<String> FIELDS = Arrays.asList(
			"summary",
			"assignee",
			"reporter",
			"description",
			"created",
			"updated",
			"status",
			"resolution",
			"priority",
			"issuetype",
			"issuelinks",
			"components",
			"fixVersions",
			"labels"
	);

	/** The url of the {@link MelnevoIssue}. Used for reference and manual checks. */
	private final String detailsUrl;

	/** The additional non-standard fields to include in the {@link MelnevoIssue}s. */
	private final List<CustomJiraField> customFields;

	/** The custom fields indexed by their field ID. */
	private final Map<String, CustomJiraField> customJiraFieldsById;

	/** Gson parser to extract the {@link JsonObject}s from a given JSON String. */
	private final JsonParser parser;

	/** Determines which of the parsed issues are new. */
	private final JiraSynchronizer jiraSynchronizer;

	/** SolmeRio logger. */
	private final ILogger logger;

	/**
	 * Creates a new instance. A {@link JsonParser} is created to support json parsing.
	 *
	 * @param detailsUrl        The url of the {@link MelnevoIssue}. Used for reference and manual checks.
	 * @param customFields      The additional non-standard fields to include in the {@link MelnevoIssue}.
	 * @param jiraSynchronizer  determines which of the parsed issues are new
	 * @param logger            SolmeRio logger.
	 */
	public JiraIssueParser(String detailsUrl, List<CustomJiraField> customFields, JiraSynchronizer jiraSynchronizer,
						   ILogger logger) {
		this.detailsUrl = detailsUrl;
		this.customFields = customFields;
		this.parser = new JsonParser();
		this.jiraSynchronizer = jiraSynchronizer;
		this.logger = logger;
		// Collectors.toMap throws IllegalStateException on a repeated field ID, so custom field
		// IDs must be unique.
		this.customJiraFieldsById = customFields.stream()
				.collect(Collectors.toMap(CustomJiraField::getFieldId, x -> x));
	}

	/**
	 * Parses the Jira issues in the given JSON String and returns the count of all issues and all retrieved issues
	 *
	 * @throws BugTrackerException In case of an invalid json string this exception will be thrown
	 */
	public Pair<Integer, List<MelnevoIssue>> parseJson(String jsonString, boolean faultTolerant, long startTimestamp, long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Malformed text throws the unchecked JsonSyntaxException here, which callers may catch to
		// skip a whole page.
		JsonElement parseResult = parser.parse(jsonString);
		if (!parseResult.isJsonObject()) {
			throw new BugTrackerException("Could not parse json object from " + jsonString);
		}
		return parseIssuesWithHistory(faultTolerant, parseResult.getAsJsonObject(), startTimestamp, lastScanTimestamp);
	}

	/**
	 * Parses the issues into a {@link MelnevoIssue} set
	 */
	private Pair<Integer, List<MelnevoIssue>> parseIssuesWithHistory(boolean faultTolerant, JsonObject jsonIssuesWithHistory, long startTimestamp, long lastScanTimestamp) throws
			BugTrackerException, StorageException {
		JsonElement totalIssuesElement = jsonIssuesWithHistory.get(TOTAL_ISSUES_KEY);
		List<MelnevoIssue> issues = new ArrayList<>();
		int totalIssues;
		// Without a total, the page is not parsed at all: the result is a count of 0 and no
		// issues, even if issues are present.
		if (totalIssuesElement == null) {
			logger.error("Total issues information not available");
			totalIssues = 0;
		} else {
			totalIssues = jsonIssuesWithHistory.get(TOTAL_ISSUES_KEY).getAsInt();
			// When the total is present, the issues element must be an array, or getAsJsonArray
			// throws.
			List<JsonObject> issuesJsonObjects = convertToJsonObjects(jsonIssuesWithHistory.get(ISSUES_KEY).getAsJsonArray());
			List<String> includedKeys = CollectionUtils.filterAndMap(
					issuesJsonObjects,
					object -> object.get("key") != null,
					object -> object.get("key").getAsString()
			);
			// Looked up once per page; entries without a key can never count as new.
			Set<String> newIssues = jiraSynchronizer.filterToUnknownIssues(includedKeys);
			for (JsonObject jiraIssue : issuesJsonObjects) {
				// Each issue can yield several snapshots, one per state in its replayed history.
				issues.addAll(parseIssueWithHistory(jiraIssue,  faultTolerant, startTimestamp, lastScanTimestamp, newIssues));
			}
		}

		return new Pair<>(totalIssues, issues);
	}

	/**
	 * Non-object entries are skipped with a warning instead of failing the page.
	 */
	private List<JsonObject> convertToJsonObjects(JsonArray issuesArray) {
		List<JsonObject> issuesJsonObjects = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); i++) {
			JsonElement jiraIssue = issuesArray.get(i);
			if (!jiraIssue.isJsonObject()) {
				logger.warn("Expected json object but found " + jiraIssue.toString() + ". Ignoring this issue.");
				continue;
			}
			issuesJsonObjects.add(jiraIssue.getAsJsonObject());
		}
		return issuesJsonObjects;
	}

	private List<MelnevoIssue> parseIssueWithHistory(JsonObject jiraIssueAsJson, boolean faultTolerant, long startTimestamp, long lastScanTimestamp, Set<String> newIssues) throws BugTrackerException {
		try {
			JiraJsonIssue jiraIssue = JsonUtils.deserializeFromJson(
					jiraIssueAsJson.toString(), JiraJsonIssue.class);
			String key = jiraIssue.key;

			// get the fields object of the issue
			JsonObject jiraJsonObject = getObject(jiraIssueAsJson, FIELDS_KEY);
			ArrayList<String> customFieldValues = parseCustomFieldValues(jiraJsonObject, key);
			// The key is appended without a separator. Custom field names and values are parallel
			// lists in the order of customFields.
			MelnevoIssue melnevoIssue = jiraIssue.toIssue(detailsUrl + key, CustomJiraField.getNames(customFields), customFieldValues);

			if (jiraIssue.changelog == null) {
				return Collections.singletonList(melnevoIssue);
			} else {
				boolean isNew = newIssues.contains(jiraIssue.key);
				// New issues replay their history back to startTimestamp; known ones only go back
				// to the last scan, since older entries were parsed before.
				long notBeforeTimestamp = lastScanTimestamp;
				if (isNew) {
					notBeforeTimestamp = startTimestamp;
				}
				return processIssueHistory(melnevoIssue, jiraIssue.changelog, notBeforeTimestamp, isNew);
			}
		} catch (JsonSyntaxException | SolmeRioException e) {
			// Only JSON and SolmeRio errors are tolerated; the issue is then dropped and the rest of
			// the page is still parsed.
			if (faultTolerant) {
				logger.warn("Skip issue", e);
				logger.debug("JSON object is: " + jiraIssueAsJson);
				return Collections.emptyList();
			}
			throw new BugTrackerException("Problem when parsing: " + e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds past states by walking the change log newest first. Each state is stamped with the
	 * time it came into effect, then its change is undone to get the state before it. Example:
	 * notBefore 100, created 150 and changes at 300 and 200 give snapshots updated 300, 200 and
	 * 150.
	 */
	private List<MelnevoIssue> processIssueHistory(MelnevoIssue issue, JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp, boolean addEntryAtBoundaryTimestamp) {
		List<MelnevoIssue> result = new ArrayList<>();
		// The first snapshot is the passed issue itself; later ones are clones from
		// applyHistoryEntry, so stamping one never alters another.
		MelnevoIssue issueCopy = issue;
		MelnevoIssue previous = null;
		Optional<JiraJsonIssue.HistoryEntry> boundaryEntry = Optional.empty();
		if (changeLog.histories != null) {
			List<JiraJsonIssue.HistoryEntry> histories = sortAndMergeChangeLog(changeLog);
			for (JiraJsonIssue.HistoryEntry historyEntry : histories) {
				// Entries are newest first, so the first one older than the window ends the walk.
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					// the remaining history entries were already parsed
					boundaryEntry = Optional.of(historyEntry);
					break;
				}
				issueCopy.setUpdated(historyEntry.created.getTime());
				result.add(issueCopy);
				previous = issueCopy;
				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}

		// For a new issue whose replay stopped at an older entry, the state in effect at
		// notBeforeTimestamp is recorded and stamped at that time.
		if (addEntryAtBoundaryTimestamp && boundaryEntry.isPresent()) {
			issueCopy.setUpdated(notBeforeTimestamp);
			result.add(issueCopy);
		} else if (issueCopy.getCreated() >= notBeforeTimestamp && (previous == null || previous.getUpdated() > issueCopy.getCreated())) {
			issueCopy.setUpdated(issueCopy.getCreated());
			result.add(issueCopy);
		}

		return result;
	}

	private static List<JiraJsonIssue.HistoryEntry> sortAndMergeChangeLog(JiraJsonIssue.ChangeLog changeLog) {
		// Newest first, because the replay undoes changes backwards from the current state.
		List<JiraJsonIssue.HistoryEntry> histories = CollectionUtils.sort(
				Arrays.asList(changeLog.histories),
				Comparator.<JiraJsonIssue.HistoryEntry, Date>comparing(entry -> entry.created).reversed()
		);

		List<JiraJsonIssue.HistoryEntry> result = new ArrayList<>();
		for (JiraJsonIssue.HistoryEntry history : histories) {
			// In descending order, "not after" means equal times, so entries sharing a timestamp
			// merge into one. Example: times 5, 5, 3 give two entries.
			if (!result.isEmpty() && !CollectionUtils.getLast(result).created.after(history.created)) {
				CollectionUtils.getLast(result).mergeIn(history);
			} else {
				result.add(history);
			}
		}
		return result;
	}

	private MelnevoIssue applyHistoryEntry(MelnevoIssue issue, JiraJsonIssue.HistoryEntry historyEntry) {
		// Works on a clone so snapshots already in the result keep their values.
		MelnevoIssue result = (MelnevoIssue) SerializationUtils.cloneBySerialization(issue, Thread.currentThread().getContextClassLoader());
		for (JiraJsonIssue.HistoryChangeItem item : historyEntry.items) {
			// fromString is the value before the change, so applying it undoes the change.
			String value = item.fromString;
			switch(item.field) {
			case "summary":
				result.setSubject(value);
				break;
			case "assignee":
				result.setAssignee(value);
				break;
			case "reporter":
				result.setAuthor(value);
				break;
			case "status":
				result.setStatus(value);
				break;
			case "resolution":
				// The issue counts as closed exactly when a resolution was set before this change.
				result.setClosed(value != null);
				break;
			// Changes to any other standard field are not undone.
			default:
				if ("custom".equals(item.fieldtype)) {
					applyCustomFieldEntry(result, item, value);
				}
				break;
			}
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, JiraJsonIssue.HistoryChangeItem item, String value) {
		// Change items name custom fields by ID; fields that are not configured are ignored.
		CustomJiraField customJiraField = customJiraFieldsById.get(item.field);
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), value);
		}
	}

	/**
	 * Parses the values of the custom fields from a given jsonObject
	 *
	 * @param jsonObject      A {@link JsonObject} containing key-value-pairs for the custom fields
	 * @param key             The key of the {@link MelnevoIssue}
	 * @return A list with all custom field value strings
	 */
	private ArrayList<String> parseCustomFieldValues(JsonObject jsonObject, String key) {
		ArrayList<String> customFieldValues = new ArrayList<>();
		for (CustomJiraField customField : customFields) {
			String fieldId = customField.getFieldId();
			if (!jsonObject.has(fieldId)) {
				logger.debug("No custom field '" + fieldId + "' in issue " + key);
				// The empty placeholder keeps values aligned with the field names by index.
				customFieldValues.add("");
				continue;
			}

			String value;
			if (customField.isUser()) {
				// User fields hold an object whose name is used; a JSON null user gives an empty
				// string.
				value = getName(jsonObject, fieldId);
			} else {
				value = getStringOrEmpty(jsonObject, fieldId);
			}

			// Matched by display name; the raw value is passed on for sprint name extraction.
			if (customField.getName().equals(CUSTOM_FIELD_SPRINT_NAME)) {
				String sprintNames = JiraCustomSprintFieldParser.getSprintNamesOrEmpty(value, logger);
				customFieldValues.add(sprintNames);
			} else {
				customFieldValues.add(value);
			}
		}
		return customFieldValues;
	}

	/**
	 * @return The value of the given element in the jsonObject, otherwise an empty string
	 */
	private static String getStringOrEmpty(JsonObject jsonObject, String element) {
		if (jsonObject == null || jsonObject.isJsonNull()) {
			return "";
		}

		return getStringOrEmpty(jsonObject.get(element));
	}

	/**
	 * @return The string of the given JSON element without preceding or trailing quotes.
	 */
	/*package*/
	static String getStringOrEmpty(JsonElement jsonElement) {
		if (jsonElement.isJsonNull()) {
			return "";
		}

		// Array items are joined with comma and space, and empty ones are dropped: ["a", " b ",
		// ""] gives "a, b".
		if (jsonElement.isJsonArray()) {
			StringBuilder builder = new StringBuilder();
			for (JsonElement element : jsonElement.getAsJsonArray()) {
				String value = getStringOrEmpty(element);
				getValues(builder, value);
			}
			return builder.toString();
		}

		if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has(NAME_KEY)) {
			return getStringOrEmpty(jsonElement.getAsJsonObject(), NAME_KEY);
		}

		// One leading and one trailing quote are removed from the JSON text. Escape sequences
		// stay, and numbers or booleans come back as written.
		return StringUtils.stripPrefix(StringUtils.stripSuffix(jsonElement.toString(), "\""), "\"");
	}

	/** Appends the given value to the value builder separated by a comma. */
	private static void getValues(StringBuilder builder, String value) {
		// Skipping empty values avoids doubled separators.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		if (builder.length() > 0) {
			builder.append(COMMA + " ");
		}
		builder.append(value.trim());
	}

	/** @return The {@link JsonObject} stored under the given element, or <code>null</code> if it is a JSON null. */
	private static JsonObject getObject(JsonObject jiraIssue, String element) {
		JsonElement jsonElement = jiraIssue.get(element);
		// The element must be present, since get returns null for a missing one; only an explicit
		// JSON null yields null.
		if (jsonElement.isJsonNull()) {
			return null;
		}

		return jiraIssue.get(element).getAsJsonObject();
	}

	private static String getName(JsonObject nameElement, String key) {
		JsonObject nameObject = getObject(nameElement, key);
		if (nameObject == null || !nameObject.has(NAME_KEY)) {
			return "";
		}
		return getStringOrEmpty(nameObject, NAME_KEY);
	}

}
