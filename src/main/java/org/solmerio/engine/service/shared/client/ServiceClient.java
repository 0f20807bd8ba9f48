package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.data.User;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Client for the services of a (remote) server, e.g. for comparing or
 * importing instances. Results are requested as JSON.
 */
public class ServiceClient {

	/** The milliseconds to wait between checks whether a backup is ready. */
	private static final long BACKUP_POLL_INTERVAL_MILLIS = 2000;

	/** The maximal number of checks whether a backup is ready (one hour). */
	private static final int BACKUP_MAX_POLLS = 1800;

	/** The status code of successful calls. */
	private static final int STATUS_OK = 200;

	/** The status code of redirects after a POST. */
	private static final int STATUS_SEE_OTHER = 303;

	/** The parameter of the commit to read at. */
	private static final String COMMIT_PARAMETER = "t";

	/**
	 * Returns whether the server is reachable and accepts the credentials of the
	 * server details.
	 */
	public static boolean canConnect(ServerDetails serverDetails) {
		try {
			new ServiceClient().getServiceAPIInfo(serverDetails);
			return true;
		} catch (ServiceCallException e) {
			return false;
		}
	}

	/**
	 * Returns the description of the server's projects as returned by its
	 * project list; used to check connection and credentials.
	 */
	public String getServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		return executeForString(createGet(ServiceUtils.padSlash(serverDetails.getUrl()) + "projects"), serverDetails);
	}

	/** Returns the ids (or aliases) of the projects on the server visible to the user. */
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		return parseJson(getServiceAPIInfo(serverDetails), String[].class);
	}

	/** Returns the metric schema of the project at the head of its default branch. */
	public MetricDirectorySchema getMetricsSchema(String project, ServerDetails serverDetails)
			throws ServiceCallException {
		return getMetricsSchema(project, serverDetails, null);
	}

	/** Returns the metric schema of the project at the given commit (may be <code>null</code>). */
	public MetricDirectorySchema getMetricsSchema(String project, ServerDetails serverDetails, CommitDescriptor commit)
			throws ServiceCallException {
		return parseJson(getProjectService("metric-schema", "", project, serverDetails, commit),
				MetricDirectorySchema.class);
	}

	/** Returns the metrics of the resource at the head of the default branch. */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String project, ServerDetails serverDetails)
			throws ServiceCallException {
		return getResourceMetrics(uniformPath, project, serverDetails, null);
	}

	/** Returns the metrics of the resource at the given commit (may be <code>null</code>). */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String project, ServerDetails serverDetails,
			CommitDescriptor commit) throws ServiceCallException {
		return parseJson(getProjectService("metrics", uniformPath, project, serverDetails, commit),
				MetricDirectoryEntry.class);
	}

	/** Returns the findings summary of the resource at the head of the default branch. */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String project,
			ServerDetails serverDetails) throws ServiceCallException {
		return getFindingsSummary(uniformPath, project, serverDetails, null);
	}

	/** Returns the findings summary of the resource at the given commit (may be <code>null</code>). */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String project,
			ServerDetails serverDetails, CommitDescriptor commit) throws ServiceCallException {
		return new ArrayList<>(Arrays.asList(parseJson(
				getProjectService("findings-summary", uniformPath, project, serverDetails, commit),
				FindingsSummaryCategoryInfo[].class)));
	}

	/** Returns the name of the default branch of the project. */
	public String getDefaultBranchName(String project, ServerDetails serverDetails) throws ServiceCallException {
		String branches = getProjectService("branches", "", project, serverDetails, null);
		try {
			JsonNode defaultBranch = JsonUtils.deserializeFromJson(branches).get("defaultBranchName");
			if (defaultBranch == null || defaultBranch.isNull()) {
				return null;
			}
			return defaultBranch.asText();
		} catch (SolmeRioException e) {
			throw new ServiceCallException("Could not parse branches of " + project + ": " + e.getMessage(), e);
		}
	}

	/** Returns the user the server details log in as. */
	public User getCurrentUser(ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceUtils.padSlash(serverDetails.getUrl()) + "users/"
				+ ServiceUtils.encodeURL(serverDetails.getUsername());
		return parseJson(executeForString(createGet(url), serverDetails), User.class);
	}

	/**
	 * Posts the given entity to the given path (relative to the server URL) and
	 * returns the response body.
	 */
	public String postMultiPartEntity(String path, HttpEntity entity, ServerDetails serverDetails)
			throws ServiceCallException {
		HttpPost post = new HttpPost(ServiceUtils.padSlash(serverDetails.getUrl()) + path);
		post.setHeader("Accept", "application/json");
		post.setEntity(entity);
		return executeForString(post, serverDetails);
	}

	/** Creates a backup of the global data on the server and returns it (as ZIP). */
	public byte[] loadGlobalBackup(ServerDetails serverDetails) throws ServiceCallException {
		return loadBackup(new BasicNameValuePair("backup-global", "on"), serverDetails);
	}

	/** Creates a backup of the data of the project on the server and returns it (as ZIP). */
	public byte[] loadProjectBackup(String project, ServerDetails serverDetails) throws ServiceCallException {
		return loadBackup(new BasicNameValuePair("include-project-" + project, "on"), serverDetails);
	}

	/**
	 * Starts a backup export with the given selection on the server, waits until
	 * it is ready and downloads it.
	 */
	private static byte[] loadBackup(BasicNameValuePair selection, ServerDetails serverDetails)
			throws ServiceCallException {
		HttpPost post = new HttpPost(ServiceUtils.padSlash(serverDetails.getUrl()) + "export-backup");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(selection), java.nio.charset.StandardCharsets.UTF_8));
		// The export answers with a redirect whose location holds the backup id, so the redirect is not followed.
		int timeoutMilliseconds = serverDetails.getTimeoutSeconds() * 1000;
		post.setConfig(RequestConfig.custom().setRedirectsEnabled(false).setConnectTimeout(timeoutMilliseconds)
				.setSocketTimeout(timeoutMilliseconds).setConnectionRequestTimeout(timeoutMilliseconds).build());
		String backupId = startBackup(post, serverDetails);

		HttpGet download = new HttpGet(ServiceUtils.padSlash(serverDetails.getUrl()) + "api/backup/download/"
				+ ServiceUtils.encodeURL(backupId));
		for (int i = 0; i < BACKUP_MAX_POLLS; i++) {
			try (CloseableHttpClient client = ServiceClientUtils.getHttpClient(serverDetails)) {
				HttpResponse response = client.execute(download,
						ServiceClientUtils.createPreemptiveAuthContext(download));
				byte[] body = EntityUtils.toByteArray(response.getEntity());
				if (response.getStatusLine().getStatusCode() == STATUS_OK) {
					return body;
				}
			} catch (IOException e) {
				throw new ServiceCallException("Download of backup " + backupId + " failed: " + e.getMessage(), e);
			}
			waitForBackup(backupId);
		}
		throw new ServiceCallException("Backup " + backupId + " was not ready in time.");
	}

	/** Posts the backup export request and returns the id of the backup from the redirect. */
	private static String startBackup(HttpPost post, ServerDetails serverDetails) throws ServiceCallException {
		try (CloseableHttpClient client = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpResponse response = client.execute(post, ServiceClientUtils.createPreemptiveAuthContext(post));
			EntityUtils.consume(response.getEntity());
			Header location = response.getFirstHeader("Location");
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != STATUS_SEE_OTHER || location == null || !location.getValue().contains("export-id=")) {
				throw new ServiceCallException("Backup export was not started (status " + statusCode + ")", statusCode,
						null);
			}
			return location.getValue().substring(location.getValue().indexOf("export-id=") + "export-id=".length());
		} catch (IOException e) {
			throw new ServiceCallException("Backup export failed: " + e.getMessage(), e);
		}
	}

	/** Waits before the next check whether the backup is ready. */
	private static void waitForBackup(String backupId) throws ServiceCallException {
		try {
			Thread.sleep(BACKUP_POLL_INTERVAL_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Interrupted while waiting for backup " + backupId, e);
		}
	}

	/**
	 * Calls the project service with the given id for the given uniform path at
	 * the given commit (or the head if <code>null</code>) and returns the body.
	 */
	private static String getProjectService(String serviceId, String uniformPath, String project,
			ServerDetails serverDetails, CommitDescriptor commit) throws ServiceCallException {
		StringBuilder url = new StringBuilder(ServiceClientUtils.getServiceUrl(serverDetails, project, serviceId));
		for (String segment : uniformPath.split("/")) {
			if (!segment.isEmpty()) {
				url.append(ServiceUtils.encodeURL(segment)).append('/');
			}
		}
		if (commit != null) {
			url.append('?').append(COMMIT_PARAMETER).append('=')
					.append(ServiceUtils.encodeURL(commit.toServiceCallFormat()));
		}
		return executeForString(createGet(url.toString()), serverDetails);
	}

	/** Creates a GET request asking for JSON. */
	private static HttpGet createGet(String url) {
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		return get;
	}

	/** Executes the request and returns the body of a successful response. */
	private static String executeForString(HttpRequestBase request, ServerDetails serverDetails)
			throws ServiceCallException {
		try (CloseableHttpClient client = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpResponse response = client.execute(request, ServiceClientUtils.createPreemptiveAuthContext(request));
			String body = EntityUtils.toString(response.getEntity());
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != STATUS_OK) {
				throw new ServiceCallException(
						"Service call " + request.getURI() + " returned with status code " + statusCode + ": " + body,
						statusCode, body);
			}
			return body;
		} catch (IOException e) {
			throw new ServiceCallException("Service call " + request.getURI() + " failed: " + e.getMessage(), e);
		}
	}

	/** Parses the JSON into an object of the given class. */
	private static <T> T parseJson(String json, Class<T> resultClass) throws ServiceCallException {
		try {
			return JsonUtils.deserializeFromJson(json, resultClass);
		} catch (SolmeRioException e) {
			throw new ServiceCallException("Could not parse response: " + e.getMessage(), e);
		}
	}
}
