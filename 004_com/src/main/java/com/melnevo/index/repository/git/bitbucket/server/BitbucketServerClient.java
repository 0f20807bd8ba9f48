package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketWebHooks;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.github.GithubMachineManClient;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * A rudimentary Bitbucket Server API client, specific for Melnevo.
 */
public class BitbucketServerClient implements ISolmeRioParameterObject {

	/** The base URL for API calls. */
	private static final String API_ENDPOINT = "/rest/api/1.0/projects/";

	/** The url to the installed Bitbucket Server. */
	private final String baseUrl;

	/** An base 64 encoded access token for the standard Base Authentication. */
	private final String accessToken;

	/** Creates a new client. */
	public BitbucketServerClient(String baseUrl, String username, String password) {
		// The stored token is the Base64 of "username:password", e.g. "user" and "pw" give the
		// encoding of "user:pw". The bytes come from the platform default charset.
		this.baseUrl = baseUrl;
		this.accessToken = Base64.encodeBase64String((username + ":" + password)
				.getBytes());
	}

	/**
	 * Returns the pull request with the given pull request id for the given
	 * Bitbucket repository.
	 */
	public BitbucketServerPullRequest.PullRequest getPullRequest(long pullRequestId, String repositoryName)
			throws ServiceCallException {
		// repositoryName is appended as is after "/projects/", so it must already have the
		// "PROJECT/repos/slug" form. For "proj/repos/app" and id 7 the path ends in
		// "/projects/proj/repos/app/pull-requests/7". The base URL is joined directly to a path
		// that starts with "/".
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request,
				BitbucketServerPullRequest.PullRequest.class);
	}

	/**
	 * Returns all open pull requests for the given Bitbucket repository.
	 */
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequests(String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests");
		request.setHeader("Authorization", " Basic " + accessToken);
		// Only the values array of this single response is returned, wrapped by Arrays.asList into
		// a fixed-size list that rejects add and remove.
		return Arrays.asList(executeAndParseGetRequest(request,
				BitbucketServerPullRequest.PullRequests.class)
				.getValues());
	}

	/**
	 * Returns all open pull requests for the given Bitbucket repository and
	 * source branch.
	 */
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequestsForSourceBranch(
			String repositoryName, String sourceBranchRefId)
			throws ServiceCallException {
		// The source ref id is appended to the query without encoding. "direction=outgoing"
		// together with "at" selects the pull requests that start from that ref.
		HttpGet request = new HttpGet(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests?direction=outgoing&at=" + sourceBranchRefId);
		request.setHeader("Authorization", " Basic " + accessToken);
		return Arrays.asList(executeAndParseGetRequest(request,
				BitbucketServerPullRequest.PullRequests.class)
				.getValues());
	}

	/** Returns the Bitbucket repository. */
	public BitbucketInstallationRepositories.InstallationRepository getBitbucketRepository(String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, BitbucketInstallationRepositories.InstallationRepository.class);
	}

	/** Gets existing the webhooks for the given Bitbucket repository. */
	public List<BitbucketWebHooks.WebHook> getRepositoryWebHooks(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/webhooks");
		request.setHeader("Authorization", " Basic " + accessToken);
		return Arrays.asList(executeAndParseGetRequest(request, BitbucketWebHooks.WebHooks.class).getValues());
	}

	/**
	 * Creates a new webhook in the given Bitbucket repository for the given
	 * URL.
	 */
	public void createRepositoryWebHook(String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException, UnsupportedEncodingException {

		// Every hook created here gets the same fixed name and is created active.
		BitbucketWebHooks.WebHook hook = new BitbucketWebHooks.WebHook("Melnevo Web Hook",
				webHookUrl, webHookEvents, true);

		HttpPost postRequest = new HttpPost(baseUrl + API_ENDPOINT + repositoryName + "/webhooks");
		processPostRequest(postRequest, hook);
	}

	/**
	 * Posts a new commit status for the given commit id to the given Bitbucket
	 * repository.
	 */
	public void postNewCommitStatus(CommitStatus status, String commit) throws UnsupportedEncodingException,
			ServiceCallException {
		// The build-status path sits outside API_ENDPOINT and is keyed by the commit id alone,
		// with no project or repository in it.
		HttpPost postRequest = new HttpPost(baseUrl + "/rest/build-status/1.0/commits/" + commit);
		setPostRequestHeaders(postRequest);
		processPostRequest(postRequest, status);
	}

	/**
	 * Serializes and executes the given post request with the given data to
	 * serialize.
	 */
	private void processPostRequest(HttpPost postRequest, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		setPostRequestHeaders(postRequest);
		BitbucketUtils.executePostRequest(postRequest, objectToSerialize);
	}

	/**
	 * Sets the given headers for the given post request to successfully execute
	 * requests.
	 */
	private void setPostRequestHeaders(HttpPost postRequest) {
		// POST bodies are sent as JSON, so the serialized object must map to the JSON shape the
		// server expects.
		postRequest.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		postRequest.setHeader("Authorization", "Basic " + accessToken);
	}

	/**
	 * Executes and parses a GET request. Expects HTTP status code 200.
	 * 
	 * @param <T>
	 *            the type of the parsed response
	 */
	private static <T> T executeAndParseGetRequest(HttpRequestBase request,
			Class<T> expectedType) throws ServiceCallException {
		// Any GET is parsed as JSON into expectedType, with 200 as the only status the helper is
		// told to expect.
		return GithubMachineManClient.executeAndParseRequest(request,
				HttpStatus.SC_OK, expectedType, null, ContentType.APPLICATION_JSON.toString());
	}

}
