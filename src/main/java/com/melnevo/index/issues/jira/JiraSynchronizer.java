package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Periodically imports the issues of the configured Jira projects into the {@link IssueIndex}. Each run asks Jira for
 * the issues updated since the latest update already stored (all issues on the first run), fetches them in chunks of
 * {@link JiraIssueRetriever#CHUNK_SIZE} in parallel and stores the latest state of each issue.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class JiraSynchronizer extends PeriodicAnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Path of the REST resource searching issues. */
	private static final String JIRA_REST_API_SEARCH_URL = "rest/api/2/search";

	/** Path under which Jira shows an issue (followed by its key). */
	private static final String BROWSE_PATH = "browse/";

	/** Number of chunks fetched in parallel. */
	private static final int RETRIEVER_THREAD_COUNT = 4;

	/** The id of the connector. */
	@StepParameter(BugTrackerConnectorDescriptorBase.CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** The name of the account holding URL and credentials of Jira. */
	@StepParameter(BugTrackerConnectorDescriptorBase.ACCOUNT_IDENTIFIER_PARAMETER)
	private String accountIdentifier;

	/** The keys of the projects whose issues are imported; all projects if empty. */
	@StepParameter(value = BugTrackerConnectorDescriptorBase.PROJECT_PARAMETER, optional = true)
	private List<String> projects = new ArrayList<>();

	/** The names of the custom fields read for each issue. */
	@StepParameter(value = BugTrackerConnectorDescriptorBase.CUSTOM_FIELD_PARAMETER, optional = true)
	private List<String> customFieldNames = new ArrayList<>();

	/** The cookies sent with each request, as "(&lt;domain&gt;:)?&lt;name&gt;=&lt;value&gt;". */
	@StepParameter(value = "cookie", attribute = "cookie-string", optional = true)
	private List<String> cookies = new ArrayList<>();

	/** Provides the credentials of the account. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** The index receiving the issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The issue states reported by the retrievers of the current run. */
	private final List<MelnevoIssue> reportedIssues = new ArrayList<>();

	/** Logs through log4j for the parser and the retrievers. */
	private final ISolmeRioLogger logger = new Log4jLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws Exception {
		ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		if (credentials == null || StringUtils.isEmpty(credentials.uri)) {
			throw new BugTrackerException("Account '" + accountIdentifier + "' does not exist or has no URL.");
		}
		String url = credentials.uri;
		String username = StringUtils.emptyIfNull(credentials.username);
		String password = StringUtils.emptyIfNull(credentials.password);

		List<CustomJiraField> customFields = resolveCustomFields(url, username, password);
		String detailsUrl = JiraHttpUtils.buildUri(url, BROWSE_PATH).toString();
		long lastScanTimestamp = getLastScanTimestamp(detailsUrl);

		URIBuilder searchUri = new URIBuilder(JiraHttpUtils.buildUri(url, JIRA_REST_API_SEARCH_URL));
		searchUri.setParameter("jql", buildJql(lastScanTimestamp));
		List<String> fields = new ArrayList<>(JiraIssueParser.FIELDS);
		customFields.forEach(field -> fields.add(field.getFieldId()));
		searchUri.setParameter("fields", String.join(",", fields));

		JiraIssueParser parser = new JiraIssueParser(detailsUrl, customFields, this, logger);
		int totalIssues = fetchTotalIssueCount(url, username, password, new URIBuilder(searchUri.build()), parser);
		LOGGER.info("Fetching {} issues updated since {} from {}", totalIssues, lastScanTimestamp, url);

		synchronized (reportedIssues) {
			reportedIssues.clear();
		}
		retrieveIssues(url, username, password, searchUri, parser, totalIssues, lastScanTimestamp);
		storeLatestStates();
	}

	/** Returns the configured custom fields with their ids in Jira; fields that Jira lacks are skipped. */
	private List<CustomJiraField> resolveCustomFields(String url, String username, String password)
			throws URISyntaxException, BugTrackerException, IOException {
		if (customFieldNames.isEmpty()) {
			return new ArrayList<>();
		}
		Map<String, CustomJiraField> fieldsByName = new HashMap<>();
		for (CustomJiraField field : JiraHttpUtils.getCustomFields(url, username, password, cookies)) {
			fieldsByName.putIfAbsent(field.getName(), field);
		}
		List<CustomJiraField> result = new ArrayList<>();
		for (String name : customFieldNames) {
			CustomJiraField field = fieldsByName.get(name);
			if (field == null) {
				LOGGER.warn("Custom field '{}' not found in Jira, skipping it", name);
			} else {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Returns the latest update time of the issues of this Jira (recognized by their URL) that are stored already, or
	 * 0 if there are none.
	 */
	private long getLastScanTimestamp(String detailsUrl) throws StorageException {
		long lastScanTimestamp = 0;
		for (MelnevoIssue issue : issueIndex.getAllEntries().getSecondList()) {
			if (issue.getUrl().startsWith(detailsUrl)) {
				lastScanTimestamp = Math.max(lastScanTimestamp, issue.getUpdated());
			}
		}
		return lastScanTimestamp;
	}

	/**
	 * Returns the JQL query for the issues of the configured projects updated at or after the given time (all issues
	 * for 0). The time is given relative to now in minutes, rounded up, so the time zone of the Jira user does not
	 * matter.
	 */
	private String buildJql(long lastScanTimestamp) {
		List<String> conditions = new ArrayList<>();
		if (!projects.isEmpty()) {
			conditions.add("project in (" + projects.stream().map(project -> "\"" + project.replace("\"", "\\\"") + "\"")
					.collect(Collectors.joining(",")) + ")");
		}
		if (lastScanTimestamp > 0) {
			long minutes = (System.currentTimeMillis() - lastScanTimestamp) / DateUtils.minutesToMilliseconds(1) + 1;
			conditions.add("updated >= -" + minutes + "m");
		}
		return String.join(" AND ", conditions) + " ORDER BY updated ASC";
	}

	/** Asks Jira for the number of issues matching the search without fetching any. */
	private int fetchTotalIssueCount(String url, String username, String password, URIBuilder searchUri,
			JiraIssueParser parser) throws URISyntaxException, IOException, BugTrackerException, StorageException {
		searchUri.setParameter("maxResults", "0");
		URI uri = searchUri.build();
		try (CloseableHttpClient httpClient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(5)).build();
				CloseableHttpResponse response = HttpClientUtils.executeGet(httpClient, uri,
						HttpClientUtils.getContext(url, username, password, cookies))) {
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
			String json = EntityUtils.toString(response.getEntity());
			return parser.parseJson(json, false, 0, 0).getFirst();
		}
	}

	/** Fetches the matching issues in chunks, several chunks in parallel, and fails if any chunk failed. */
	private void retrieveIssues(String url, String username, String password, URIBuilder searchUri,
			JiraIssueParser parser, int totalIssues, long lastScanTimestamp)
			throws URISyntaxException, BugTrackerException, InterruptedException {
		List<Callable<Throwable>> retrievers = new ArrayList<>();
		for (int start = 0; start < totalIssues; start += JiraIssueRetriever.CHUNK_SIZE) {
			int end = Math.min(start + JiraIssueRetriever.CHUNK_SIZE, totalIssues);
			// Each retriever sets its own paging parameters, so each gets its own URI builder and context.
			retrievers.add(new JiraIssueRetriever(new URIBuilder(searchUri.build()),
					HttpClientUtils.getContext(url, username, password, cookies), parser, start, end, 0,
					lastScanTimestamp, logger, this));
		}
		if (retrievers.isEmpty()) {
			return;
		}
		ExecutorService executor = Executors.newFixedThreadPool(Math.min(RETRIEVER_THREAD_COUNT, retrievers.size()));
		try {
			for (Future<Throwable> future : executor.invokeAll(retrievers)) {
				Throwable failure = future.get();
				if (failure != null) {
					throw new BugTrackerException("Could not fetch issues: " + failure.getMessage(), failure);
				}
			}
		} catch (ExecutionException e) {
			throw new BugTrackerException("Could not fetch issues: " + e.getMessage(), e);
		} finally {
			executor.shutdownNow();
		}
	}

	/** Stores the latest reported state of each issue. */
	private void storeLatestStates() throws StorageException {
		Map<String, MelnevoIssue> latestById = new HashMap<>();
		synchronized (reportedIssues) {
			for (MelnevoIssue issue : reportedIssues) {
				latestById.merge(issue.getId(), issue,
						(first, second) -> first.getUpdated() >= second.getUpdated() ? first : second);
			}
			reportedIssues.clear();
		}
		issueIndex.setIssues(latestById.values());
		LOGGER.info("Stored {} Jira issues of connector {}", latestById.size(), connectorId);
	}

	/** Returns those of the given issue keys that are not stored yet. */
	public Set<String> filterToUnknownIssues(List<String> issueKeys) throws StorageException {
		Set<String> unknownKeys = new HashSet<>();
		for (String key : issueKeys) {
			if (!issueIndex.hasValue(key)) {
				unknownKeys.add(key);
			}
		}
		return unknownKeys;
	}

	/** Receives issue states fetched by a retriever; they are stored at the end of the run. */
	public void reportNewIssues(List<MelnevoIssue> issues) {
		synchronized (reportedIssues) {
			reportedIssues.addAll(issues);
		}
	}

	/** Passes the messages of the parser and the retrievers to log4j. */
	private static class Log4jLogger implements ISolmeRioLogger {

		/** {@inheritDoc} */
		@Override
		public void debug(Object message) {
			LOGGER.debug(message);
		}

		/** {@inheritDoc} */
		@Override
		public void debug(Object message, Throwable throwable) {
			LOGGER.debug(message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void info(Object message) {
			LOGGER.info(message);
		}

		/** {@inheritDoc} */
		@Override
		public void info(Object message, Throwable throwable) {
			LOGGER.info(message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void warn(Object message) {
			LOGGER.warn(message);
		}

		/** {@inheritDoc} */
		@Override
		public void warn(Object message, Throwable throwable) {
			LOGGER.warn(message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void error(Object message) {
			LOGGER.error(message);
		}

		/** {@inheritDoc} */
		@Override
		public void error(Object message, Throwable throwable) {
			LOGGER.error(message, throwable);
		}
	}
}
