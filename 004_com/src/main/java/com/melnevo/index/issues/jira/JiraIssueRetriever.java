/*
 * Fetches one page of Jira issues and reports them. call() builds its own HTTP client with a
 * five-minute timeout. It then sets startAt, maxResults (at most 100) and changelog expansion on
 * the given URI builder. The response is parsed fault-tolerantly with JiraIssueParser, and the
 * result goes to JiraSynchronizer.reportNewIssues. Any failure is returned as the call result
 * instead of being thrown.
 */
package com.melnevo.index.issues.jira;

import com.google.gson.JsonSyntaxException;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Queries issues from jira and reports them.
 */
public class JiraIssueRetriever implements Callable<Throwable> {

	/**
	 * Upper bound on the maxResults value sent in a single request.
	 */
	public static final Integer CHUNK_SIZE = 100;

	private final URIBuilder uriBuilder;
	private final HttpClientContext context;
	private final JiraIssueParser issueParser;
	private final ISolmeRioLogger logger;
	/**
	 * Zero-based index where this page starts; the page size is the distance to issueEndIndex,
	 * capped at CHUNK_SIZE.
	 */
	private final int issueStartIndex;
	private final int issueEndIndex;
	/**
	 * Forwarded to the parser, which uses it as the history cutoff for issues the synchronizer
	 * does not yet know; lastScanTimestamp is the cutoff for known issues.
	 */
	private final long startTimestamp;
	private final long lastScanTimestamp;
	private final JiraSynchronizer synchronizer;

	public JiraIssueRetriever(URIBuilder uriBuilder, HttpClientContext context, JiraIssueParser issueParser,
							  int issueStartIndex, int issueEndIndex, long startTimestamp, long lastScanTimestamp,
							  ISolmeRioLogger logger, JiraSynchronizer synchronizer) {
		this.uriBuilder = uriBuilder;
		this.context = context;
		this.issueParser = issueParser;
		this.issueStartIndex = issueStartIndex;
		this.issueEndIndex = issueEndIndex;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.logger = logger;
		this.synchronizer = synchronizer;
	}

	@Override
	public Throwable call() throws Exception {
		try {
			// Five minutes is 300000 ms, which fits in an int.
			int timeout = (int) DateUtils.minutesToMilliseconds(5);
			try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(timeout).build()) {
				retrieveAndReportIssues(httpclient, context, uriBuilder);
				// Returning null tells the caller that the page was retrieved and reported without
				// error.
				return null;
			}
		} catch (Throwable t) {
			// any failure, including errors, is handed back to the caller
			return t;
		}
	}

	/**
	 * Receives and reports the {@link MelnevoIssue}s from the given {@link URIBuilder}.
	 *
	 * @throws IOException        If an entity is not available or a resource cannot be opened
	 * @throws URISyntaxException If the uri is malformed.
	 */
	private void retrieveAndReportIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URIBuilder uriBuilder) throws URISyntaxException, BugTrackerException, IOException, StorageException {

		// For example, start 200 and end 250 give 50, while start 0 and end 1000 give 100. An end
		// at or below the start yields zero or a negative value, which is sent as it is.
		int maxResults = Math.min(issueEndIndex - issueStartIndex, CHUNK_SIZE);
		// These calls modify the shared builder passed in, so a caller that reuses it sees these
		// parameters afterwards.
		uriBuilder.setParameter("startAt", Integer.toString(issueStartIndex));
		uriBuilder.setParameter("maxResults", Integer.toString(maxResults));
		uriBuilder.setParameter("expand", "changelog");

		synchronizer.reportNewIssues(fetchAndParseJsonIssues(httpclient, context, uriBuilder.build()));
	}

	/** @return List of {@link MelnevoIssue}s which are parsed from the response of the given uri. */
	private List<MelnevoIssue> fetchAndParseJsonIssues(CloseableHttpClient httpclient,
														 HttpClientContext context, URI uri)
			throws IOException, URISyntaxException, ClientProtocolException, BugTrackerException, StorageException {

		HttpResponse httpResponse = HttpClientUtils.executeGet(httpclient, uri, context);
		String json = EntityUtils.toString(httpResponse.getEntity());
		try {
			// With fault tolerance on, issues that fail individually are skipped. The total count
			// in the first element of the pair is discarded.
			return issueParser.parseJson(json, true, startTimestamp, lastScanTimestamp).getSecond();
		} catch (JsonSyntaxException e) {
			logger.error("Skipping malformed json: " + json, e);
			logger.debug("JSON is: " + json);
			return new ArrayList<>();
		}
	}

}
