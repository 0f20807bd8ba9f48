/*
 * Calls the Bitbucket Cloud REST API 2.0 on behalf of one stored installation, covering
 * repositories, pull requests, workspaces, commit hashes, build statuses, and commit reports with
 * their annotations. Each request builds its URL with getApiUrl and gets an Authorization header
 * holding an installation token, fetched through BitbucketCloudUtils from the access-token index
 * when the request is built. GET and PUT responses go through executeAndParseRequest, which checks
 * the status code and parses the JSON. Paginated lists go through BitbucketCloudPaginationReader
 * with a per-page fetch method, and POST and DELETE use the BitbucketUtils helpers. An instance
 * holds only the base URL, the installation and the token index.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.google.common.base.Charsets;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginationReader;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestCommit;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client to interact with the Bitbucket Cloud API.
 */
public class BitbucketCloudClient {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Username for Git access with a token password. */
	public static final String GIT_USERNAME = "x-token-auth";

	/** Default API url to use in requests. */
	public static final String API_URL = "https://api.bitbucket.org";

	/**
	 * The base URL holds no version path; getApiUrl adds "/2.0/".
	 */
	private final String apiUrl;
	private final BitbucketInstallation installation;
	private final AccessTokenIndex accessTokenIndex;

	public BitbucketCloudClient(BitbucketInstallation installation, AccessTokenIndex accessTokenIndex) {
		this(API_URL, installation, accessTokenIndex);
	}

	public BitbucketCloudClient(String apiUrl, BitbucketInstallation installation,
			AccessTokenIndex accessTokenIndex) {
		this.apiUrl = apiUrl;
		this.installation = installation;
		this.accessTokenIndex = accessTokenIndex;
	}

	private String getApiUrl(String... parts) {
		return apiUrl + "/2.0/" + String.join("/", parts) + "/";
	}

	/**
	 * Retrieves an installation token.
	 */
	public String getInstallationToken() throws ServiceCallException, StorageException {
		// Every request builder calls this, so each request does its own token lookup through
		// BitbucketCloudUtils.
		return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, installation);
	}

	private static final String API_PATH_REPOSITORIES = "repositories";

	/**
	 * Returns the given repository in a format that allows GIT access.
	 */
	public BitbucketCloudRepository getInstallationRepository(String repository)
			throws ServiceCallException, StorageException {
		// Called from connector init with the UUID-form full name, the response provides the clone
		// URL and the repository UUID.
		String url = getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repository));
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudRepository.class);
	}

	/**
	 * Returns all open pull requests.
	 */
	public List<BitbucketCloudPullRequest> getAllOpenPullRequests(String repositoryFullName)
			throws ServiceCallException, StorageException, JsonSerializationException {
		String firstPageUrl = getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName), "pullrequests");
		// All pull requests in every state are fetched page by page, and only OPEN ones are kept
		// on the client side.
		return BitbucketCloudPaginationReader.getAllObjects(firstPageUrl, this::getPullRequestPaginationPage).stream()
				.filter(pr -> pr.getState() == BitbucketCloudPullRequest.BitbucketCloudPullRequestStates.OPEN).toList();
	}

	private BitbucketCloudPaginatedPullRequest getPullRequestPaginationPage(String url)
			throws ServiceCallException, StorageException {
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		// Each page is fetched with a fresh authenticated GET, and any status other than 200 fails
		// the whole read.
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPaginatedPullRequest.class);
	}

	/**
	 * Returns the pull request.
	 */
	public BitbucketCloudPullRequest getPullRequest(String repositoryFullName, long id)
			throws ServiceCallException, StorageException {
		String url = getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName), "pullrequests",
				Long.toString(id));
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequest.class);
	}

	/**
	 * Returns the workspace with the given id.
	 */
	public BitbucketCloudWorkspace getWorkspace(String workspaceUuid) throws ServiceCallException, StorageException {
		// The workspace id goes through the same URL-safe helper used for repository full names.
		String url = getApiUrl("workspaces", BitbucketCloudUtils.getUrlSafeFullRepositoryName(workspaceUuid));
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudWorkspace.class);
	}

	/**
	 * Returns an URL pointing to the pull request.
	 */
	public static String getPullRequestUrl(String repositoryFullName, long id) {
		// No API call is made. The link always points at the bitbucket.org web host, whatever
		// apiUrl the instance was built with.
		return "https://bitbucket.org/" + BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName)
				+ "/pull-requests/" + id;
	}

	/**
	 * Returns the full commit hash of a short hash.
	 */
	public String getFullCommitHash(String repositoryFullName, String shortCommitHash)
			throws ServiceCallException, StorageException {
		// The query string follows the trailing slash, for example .../commit/abc123/?fields=hash.
		// The response is parsed into the pull request commit model only to read its hash.
		String url = getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName), "commit",
				shortCommitHash) + "?fields=hash";

		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequestCommit.class).getHash();
	}

	/**
	 * Posts a commit build status.
	 */
	public void postCommitStatus(CommitStatus status, String repositoryFullName, String commit)
			throws ServiceCallException, StorageException {
		// "statuses/build" is passed as one segment containing a slash, which gives
		// .../commit/{commit}/statuses/build/.
		String url = getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName), "commit", commit,
				"statuses/build");
		HttpPost postRequest = createPostRequestAndSetAuthHeader(url);
		LOGGER.debug("Execute BitbucketCloud request {}", () -> postRequest);
		// The description built from the status name and text labels the call in the log. The
		// lambda ignores its argument and posts the status object through the shared put/post
		// helper.
		MergeRequestUtils.performServiceCallWithLogging("post status: " + status.getName() + ", "
						+ status.getDescription(), postRequest.getURI().toString(), commit,
				x -> BitbucketUtils.executePutOrPostRequest(postRequest, status));
	}

	/**
	 * Sends the given request and parses the response into the given type.
	 */
	private static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType)
			throws ServiceCallException {
		LOGGER.debug("Execute BitbucketCloud request {}", () -> request);
		// The GitHub client's executor is reused here, with the expected status code and a JSON
		// content type.
		return GithubMachineManClient.executeAndParseRequest(request, expectedStatusCode, expectedType, null,
				ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Returns a list of all repositories in the given workspace that can be accessed.
	 */
	public List<BitbucketCloudRepository> getRepositoriesInWorkspace(String workspaceUuid)
			throws ServiceCallException, JsonSerializationException, StorageException {

		String firstPageUrl = getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(workspaceUuid));
		// Starts at the first page URL, and each later page is fetched through
		// getRepositoryPaginationPage.
		return BitbucketCloudPaginationReader.getAllObjects(firstPageUrl, this::getRepositoryPaginationPage);
	}

	private BitbucketCloudPaginatedRepository getRepositoryPaginationPage(String url)
			throws ServiceCallException, StorageException {
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPaginatedRepository.class);
	}

	/**
	 * Posts the annotations to the Bitbucket Cloud API and registers them to the report with the id
	 * {@code reportId}.
	 */
	public void postReportAnnotations(String reportId, String repositoryName, String commit,
			List<BitbucketCloudCommitReportAnnotation> annotations) throws ServiceCallException, StorageException {
		// The trailing slash from getApiUrl is stripped, so the path ends in
		// ".../reports/{reportId}/annotations".
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "commit", commit, "reports",
				reportId, "annotations"), "/");
		HttpPost request = createPostRequestAndSetAuthHeader(url);

		// The annotation list is serialized to JSON and sent as a UTF-8 body.
		StringEntity annotationsJson = new StringEntity(JsonUtils.serializeToJSON(annotations),
				Charsets.UTF_8.name());
		request.setEntity(annotationsJson);
		// Reading the entity back for the log can throw IOException, and in that case only the
		// request is logged.
		try {
			LOGGER.debug("Execute BitbucketCloud request {}" + request + ", "
					+ EntityUtils.toString(annotationsJson));
		} catch (IOException e) {
			LOGGER.debug("Execute BitbucketCloud request {}. Could not log annotations.", () -> request);
		}

		// The request already carries the serialized body, and the annotations are also passed to
		// the helper.
		BitbucketUtils.executePutOrPostRequest(request, annotations);
	}

	/**
	 * Posts a report to the commit.
	 */
	public BitbucketCloudCommitReport postCommitReport(String reportId, String repositoryName, String commit,
			BitbucketCloudCommitReport report) throws ServiceCallException, StorageException {
		// The report is sent by PUT to the slash-free report path, and a 200 reply is parsed back
		// into a BitbucketCloudCommitReport.
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "commit", commit, "reports",
				reportId), "/");
		HttpPut request = createPutRequestAndSetAuthHeader(url);
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(report), Charsets.UTF_8.name()));
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudCommitReport.class);
	}

	/**
	 * Updates a pull request.
	 */
	public BitbucketCloudPullRequest putUpdatePullRequest(String repositoryName,
			BitbucketCloudPullRequest pullRequest) throws ServiceCallException, StorageException {
		// The path id comes from the pull request object itself, which is also serialized whole as
		// the PUT body.
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "pullrequests",
				Long.toString(pullRequest.getId())), "/");
		HttpPut request = createPutRequestAndSetAuthHeader(url);
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(pullRequest), Charsets.UTF_8.name()));
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequest.class);
	}

	/**
	 * Returns a Get request with the authorization header.
	 */
	private HttpGet createGetRequestAndSetAuthHeader(String url) throws StorageException, ServiceCallException {
		HttpGet request = new HttpGet(url);
		// The token is looked up when the request is built, so a request built long before it is
		// executed may carry an older token.
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		return request;
	}

	/**
	 * Returns a Put request with the authorization header.
	 */
	private HttpPut createPutRequestAndSetAuthHeader(String url) throws StorageException, ServiceCallException {
		HttpPut request = new HttpPut(url);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		// Only PUT and POST set a JSON content type, since they carry bodies; GET and DELETE send
		// none.
		request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		return request;
	}

	/**
	 * Returns a Post request with the authorization token.
	 */
	private HttpPost createPostRequestAndSetAuthHeader(String url) throws StorageException, ServiceCallException {
		HttpPost request = new HttpPost(url);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		return request;
	}

	/**
	 * Returns a Delete request with the authorization header.
	 */
	private HttpDelete createDeleteRequestAndSetAuthHeader(String url)
			throws ServiceCallException, StorageException {
		HttpDelete request = new HttpDelete(url);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		return request;
	}

	/**
	 * Deletes the report from the given commit for the repository.
	 */
	public void deleteReport(String reportId, String repositoryName, String commit)
			throws ServiceCallException, StorageException {
		// Uses the same slash-free report path as postCommitReport, so a report posted under an id
		// can be deleted with that same id and commit.
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES,
				BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "commit", commit, "reports",
				reportId), "/");
		HttpDelete request = createDeleteRequestAndSetAuthHeader(url);
		LOGGER.debug("Execute BitbucketCloud request {}", () -> request);
		// The response is handled by the BitbucketUtils delete helper, and no result is returned.
		BitbucketUtils.executeDeleteRequest(request);
	}
}
