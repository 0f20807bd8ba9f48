package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.authenticate.github.GithubMachineManClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Java client for GitLab. */
public class GitLabClient {
	private static final String API_ENDPOINT = "api/v4/";

	private final String baseUrl;
	private final String accessToken;

	public GitLabClient(String baseUrl, String accessToken) {
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/") + API_ENDPOINT;
		this.accessToken = accessToken;
	}

	/** Retrieves information about the given GitLab project. */
	public GitLabProject getProject(String repositoryName) throws ServiceCallException {
		// The repository name is URL-encoded, so "group/project" becomes "group%2Fproject" and
		// stays a single path segment.
		HttpGet request = new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName));
		return executeAndParseRequest(request, GitLabProject.class);
	}

	/** Lists the webhooks configured for the given project. */
	public List<GitLabHook> listProjectHooks(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		// Arrays.asList gives a fixed-size list backed by the parsed array; callers cannot add or
		// remove entries.
		return Arrays.asList(executeAndParseRequest(request, GitLabHook[].class));
	}

	/** Creates a webhook for push and merge request events in the given project. */
	public GitLabHook createProjectHook(String repositoryName, String targetUrl) throws ServiceCallException {
		HttpPost request = new HttpPost(baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("url", targetUrl));
		parameters.add(new BasicNameValuePair("push_events", "true"));
		parameters.add(new BasicNameValuePair("merge_requests_events", "true"));
		parameters.add(new BasicNameValuePair("enable_ssl_verification", "true"));

		try {
			// An UnsupportedEncodingException is wrapped so callers only handle
			// ServiceCallException.
			request.setEntity(new UrlEncodedFormEntity(parameters));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Encoding failed: " + e.getMessage(), e);
		}

		return executeAndParseRequest(request, GitLabHook.class);
	}

	/** Retrieves information about the given merge request. */
	public GitLabMergeRequest getMergeRequest(String repositoryName, long mergeRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/"
				+ mergeRequestId);
		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	/**
	 * Updates the description of the given merge request.
	 */
	public GitLabMergeRequest updateMergeRequestDescription(String repositoryName, long mergeRequestId,
			String newDescription) throws ServiceCallException {
		HttpPut request = new HttpPut(baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/"
				+ mergeRequestId);
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("description", newDescription));

		try {
			request.setEntity(new UrlEncodedFormEntity(parameters));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Encoding failed: " + e.getMessage(), e);
		}

		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	/** Lists all open merge requests of the given project, following the pagination links. */
	public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryName) throws ServiceCallException {
		// A one-element array, so the lambda below can replace the URL while the local itself
		// stays effectively final. per_page=100 caps each page at 100 merge requests.
		String[] url = { baseUrl + "projects/" + encodeRepository(repositoryName)
				+ "/merge_requests?state=opened&scope=all&per_page=100" };

		List<GitLabMergeRequest> result = new ArrayList<>();

		// The loop ends only when the response processor sets the next URL to null; each page is
		// appended in order.
		while (url[0] != null) {
			// The processor runs after the status check and before the body is parsed, so a failed
			// page never advances the URL.
			GitLabMergeRequest[] mergeRequests = executeAndParseRequest(new HttpGet(url[0]),
					GitLabMergeRequest[].class, response -> url[0] = GithubMachineManClient.extractNextLink(response));
			result.addAll(Arrays.asList(mergeRequests));
		}

		return result;
	}

	/**
	 * URLEncoder turns '/' into %2F and a space into '+'.
	 */
	private static String encodeRepository(String repositoryName) throws ServiceCallException {
		try {
			return URLEncoder.encode(repositoryName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Encoding " + repositoryName + " failed: " + e.getMessage(), e);
		}
	}

	/** Executes the given request and parses the result as a JSON to the given type. */
	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType) throws ServiceCallException {
		// A null processor means no extra handling of the response.
		return executeAndParseRequest(request, expectedType, null);
	}

	/** Executes the given request, uses the responseProcessor to process the response (e.g. to extract headers) and
	 * parses the result as a JSON to the given type. */
	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType,
			CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor)
			throws ServiceCallException {
		// Sent on every call; the access token is the only authentication used.
		request.setHeader("Private-Token", accessToken);

		// A fresh client per request, closed by try-with-resources even when an exception is
		// thrown.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			CloseableHttpResponse response = client.execute(request);
			// POST (hook creation) must return 201 Created; GET and PUT must return 200. Any other
			// status, including other 2xx codes, is a failure.
			int expectedCode = 200;
			if (request.getMethod().equals("POST")) {
				expectedCode = 201;
			}

			if (response.getStatusLine().getStatusCode() != expectedCode) {
				// The error body is read into the exception message so the server's explanation is
				// kept.
				String responseString = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException(
						"Executing request " + request.getRequestLine() + " failed: " + response.getStatusLine()
								+ "\n" + responseString);
			}

			// Runs before the body is consumed, so it can read headers; its ServiceCallException
			// propagates unchanged.
			if (responseProcessor != null) {
				responseProcessor.accept(response);
			}

			// The entity is read only once, here; an empty or malformed body surfaces as a
			// SolmeRioException.
			return JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()), expectedType);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new ServiceCallException("Parsing HTTP response from " + request.getRequestLine() + " failed: "
					+ e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException("JSON deserialization of response from " + request.getRequestLine()
					+ " failed: " + e.getMessage(), e);
		}
	}

	/** Merge request. */
	public static class GitLabMergeRequest {

		/** ID of the merge request. */
		public int iid;

		/** {@code merged}, {@code opened}, {@code closed} ... */
		public String state;

		/** Description of the merge request. */
		public String description;

		/** id of the source project. */
		public int source_project_id;

		/** id of the target project. */
		public int target_project_id;

		/** Target branch. */
		public String target_branch;

		/** SHA1 of the head commit (latest commit) of the source branch. */
		public String sha;

		@Override
		public String toString() {
			return "GitLabMergeRequest [iid=" + iid + ", state=" + state + ", description=" + description
					+ ", source_project_id=" + source_project_id + ", target_project_id=" + target_project_id
					+ ", target_branch=" + target_branch + ", sha=" + sha + "]";
		}
	}

	/** Webhook configured for a project. */
	public static class GitLabHook {
		/** URL to which hooks are sent. */
		public String url;

		/** Trigger hooks on push events. */
		public boolean push_events;

		/** Trigger hooks on merge request events. */
		public boolean merge_requests_events;
	}

	public static class GitLabProject {
		/** ID of the project. */
		public int id;

		/** URL of the repository. */
		public String http_url_to_repo;
	}
}
