/*
 * Talks to the Gerrit REST API through two Retrofit proxies built on OkHttp clients that strip
 * Gerrit's JSON prefix from every response. One proxy converts bodies with Gson and serves change
 * queries, changed-file lists, change details and review uploads. The other has no converter and
 * returns raw bodies; it is used only by getProjects, which parses the project map itself. Change
 * queries are paged by offset until the last accumulated change no longer reports more changes.
 * Epoch-millisecond timestamps are converted in the system default zone and formatted for Gerrit's
 * after and before operators.
 */
package com.melnevo.index.repository.git.gerrit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.utils.RestClientBase;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Http-Client for the
 * <a href="https://gerrit-review.googlesource.com/Documentation/rest-api.html">Gerrit REST API</a>.
 * Wrapper around {@link IGerritRestApi}, which adds custom logic.
 */
public class GerritRestClient extends RestClientBase {

	/**
	 * Content type given to every body that the interceptor rewrites.
	 */
	private static final String JSON_MEDIA_TYPE = "text/json";
	/**
	 * Prefix that Gerrit places before JSON bodies; jsonBugfixInterceptor removes it before
	 * parsing.
	 */
	private static final String JSON_BUG_PREFIX = ")]}'\n";
	/**
	 * Connector name passed to RestClientUtils for use in error messages.
	 */
	private static final String GERRIT = ERepositoryConnector.GERRIT.getReadableName();

	private final IGerritRestApi gerritRestApi;
	/** Special retrofit api without any object mapper */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;
	/**
	 * A 404 on upload is logged as a probable draft change instead of being thrown.
	 */
	private static final int GERRIT_CHANGE_NOT_FOUND = 404;
	/**
	 * The trailing "Z" prints a zone offset such as "+0100". Its '+' must go through
	 * encodeDateAsUrl before it is placed in a query.
	 */
	private static final DateTimeFormatter GERRIT_API_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
	/**
	 * Logger for client status/progress messages.
	 */
	private final ILogger logger;

	/**
	 * The create methods read the url, userName and password fields that super sets first. Both
	 * proxies share the same cookies, timeout and authentication mode. The logger is used only by
	 * uploadReview.
	 */
	public GerritRestClient(String url, String userName, String password, List<String> cookieStringList,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode, ILogger logger)
			throws URISyntaxException {
		super(url, userName, password);

		gerritRestApi = createGerritRestApi(cookieStringList, readTimeoutSeconds, authenticationMode);
		gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookieStringList, readTimeoutSeconds,
				authenticationMode);
		this.logger = logger;
	}

	/**
	 * Returns all available projects.
	 */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		try {
			// we do not use the object mapper for the projects, this is a special map Gerrit returns
			Response<ResponseBody> response = gerritRestApiWithoutObjectMapper.getProjects().execute();

			// A non-2xx status becomes a validation error that carries the status code.
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException("Could not connect to review API! HTTP Status Code " +
						response.code());
			}

			// The body can be read only once, so it is kept in a string for both the JSON check
			// and parsing.
			String body = response.body().string();

			// A body that is not JSON is quoted in full in the error message.
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException("Could not connect to review API! The following response was " +
						"returned trying to fetch all projects:\n" + body);
			}

			Gson gson = new GsonBuilder().create();
			// Gerrit returns an object keyed by project name. Only the values are returned, so
			// callers match on ProjectInfo.id.
			Map<String, ProjectInfo> projects = gson.fromJson(body, getStringToProjectInfoMapType());

			return projects.values();

		} catch (IOException ioException) {
			// IO failures are reported as validation errors, which surface as configuration
			// problems.
			throw new ConnectorValidationException(ioException);
		}
	}

	/**
	 * A hand-built type for Map<String, ProjectInfo> lets Gson create ProjectInfo values instead
	 * of generic maps. The owner is null because Map is a top-level type.
	 */
	private static Type getStringToProjectInfoMapType() {
		return new ParameterizedType() {

			@Override
			public Type getRawType() {
				return Map.class;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}

			@Override
			public Type[] getActualTypeArguments() {
				return new Type[]{String.class, ProjectInfo.class};
			}
		};
	}

	public List<ChangeInfo> getOpenChangesAfter(String projectId, long startTimestamp) throws IOException {

		ZonedDateTime date = createZonedDateTimeForTimestamp(startTimestamp);

		// Each page restricts results to open changes of the project modified after the given
		// instant.
		return fetchWithPaging(pagingOffset -> getOpenChangesAfterWithOffset(projectId, date, pagingOffset));
	}

	/**
	 * Each page is requested at the offset equal to the number of changes collected so far. For
	 * example, if a first page of 25 changes ends with _more_changes set, the next call uses
	 * offset 25. Paging stops when the list is empty or its last element has the flag cleared.
	 */
	private static List<ChangeInfo> fetchWithPaging(CollectionUtils.FunctionWithException<Integer, List<ChangeInfo>, IOException> toFetch)
			throws IOException {
		ArrayList<ChangeInfo> results = new ArrayList<>();

		// Fetches pages until the last fetched change no longer indicates that more changes are available.
		boolean fetchAgain = false;
		do {
			results.addAll(toFetch.apply(results.size()));
			fetchAgain = !results.isEmpty() && CollectionUtils.getLast(results)._more_changes;
		} while (fetchAgain);

		return results;
	}

	public Map<String, FileInfo> getChangedFiles(String changeId, String commitHash) throws IOException {
		// Returns the files of revision commitHash in the change, keyed by file path; unsuccessful
		// responses throw.
		Response<Map<String, FileInfo>> changeResponse = gerritRestApi.getChangedFiles(changeId, commitHash).execute();
		RestClientUtils.throwErrorOnUnsuccessfulResponse(changeResponse, GERRIT);
		return changeResponse.body();
	}

	/**
	 * Retrieves the open changes for the given project that were modified after a certain date, starting at the given
	 * paging offset.
	 */
	private List<ChangeInfo> getOpenChangesAfterWithOffset(String projectId, ZonedDateTime startDate,
			int pagingOffset) throws IOException {

		// Builds a query such as status:open project:foo after:"... %2B0100" and requests
		// CURRENT_REVISION so that each change carries its current patch set.
		Response<List<ChangeInfo>> response = gerritRestApi.queryChanges(
				"status:open project:" + projectId + " after:\""
						+ encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(startDate)) + "\"",
				"CURRENT_REVISION", pagingOffset).execute();
		RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
		return response.body();
	}

	/** Retrieves all changes for the given project between the specified timestamps */
	public List<ChangeInfo> getChangesBetween(String projectId, long startTimestamp, long endTimestamp) throws IOException {
		ZonedDateTime startDate = createZonedDateTimeForTimestamp(startTimestamp);
		ZonedDateTime endDate = createZonedDateTimeForTimestamp(endTimestamp);

		return fetchWithPaging(pagingOffset -> getChangesBetweenWithOffset(projectId, startDate, endDate, pagingOffset));
	}

	/**
	 * The system default zone is used, but the formatted offset keeps the same instant whatever
	 * the host's zone is.
	 */
	private static ZonedDateTime createZonedDateTimeForTimestamp(long timestamp) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
	}

	private List<ChangeInfo> getChangesBetweenWithOffset(String projectId, ZonedDateTime startDate,
			ZonedDateTime endDate, int startNumber) throws IOException {
		// Unlike the open-changes query, this one has no status filter, so open, merged and
		// abandoned changes are all returned.
		DateTimeFormatter apiFormat = GERRIT_API_DATE_FORMAT;

		// NOTE: The '+' literal encodes a space. We therefore need to escape it
		String formattedStartDate = encodeDateAsUrl(apiFormat.format(startDate));
		String formattedEndDate = encodeDateAsUrl(apiFormat.format(endDate));

		Response<List<ChangeInfo>> response = gerritRestApi.queryChanges(
				"project:" + projectId + " after:\"" + formattedStartDate + "\" before:\"" + formattedEndDate + "\"",
				"CURRENT_REVISION", startNumber).execute();
		RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
		return response.body();
	}

	private static String encodeDateAsUrl(String date) {
		// Only '+' is replaced; every other character is left to Retrofit's query encoding.
		return date.replace("+", "%2B");
	}

	/**
	 * A successful response returns, and a 404 is logged and ignored. For any other failure the
	 * change is fetched: if it is MERGED or ABANDONED, only a warning is logged; otherwise the
	 * original response is raised as an error. IO failures are wrapped in SolmeRioException.
	 */
	public void uploadReview(String changeId, String commitHash, ReviewInput reviewInput) throws SolmeRioException {
		try {
			Response<ReviewInfo> response = gerritRestApi.uploadReview(changeId, commitHash, reviewInput).execute();
			if (response.isSuccessful()) {
				return;
			} else if (response.code() == GERRIT_CHANGE_NOT_FOUND) {
				RestClientUtils.logWarningOnUnsuccessfulResponse(response, "Could not upload review to Gerrit for commit " +
						commitHash + ". Probably change " + changeId + " is a draft." , logger);
				return;
			}

			// This second request is made only after a failure that was not a 404.
			Response<ChangeInfo> change = gerritRestApi.getChange(changeId).execute();
			if (change.isSuccessful()) {
				String changeInfoStatus = change.body().status;
				if ("MERGED".equals(changeInfoStatus) || "ABANDONED".equals(changeInfoStatus)) {
					RestClientUtils.logWarningOnUnsuccessfulResponse(response, "Could not upload review to Gerrit for commit " +
							commitHash + ". Change " + changeId + " is " + changeInfoStatus + ".", logger);
					return;
				}
			}
			// Reached when the change status cannot be fetched or the change is still open.
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	private IGerritRestApi createGerritRestApi(List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		OkHttpClient client = RestClientUtils.createHttpClientWithCookies(url, userName, password, cookieStringList,
				readTimeoutSeconds, authenticationMode, GerritRestClient::jsonBugfixInterceptor);

		// The Gson converter maps JSON bodies onto the data classes; the interceptor has already
		// removed the prefix.
		Gson gson = new GsonBuilder().create();

		Retrofit retrofit = new Retrofit.Builder().baseUrl(url)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();

		return retrofit.create(IGerritRestApi.class);
	}

	/**
	 * Interceptor for reading the JSON data. This gets the response of the request
	 * and changes it by removing the bug prefix of Gerrit.
	 */
	private static okhttp3.Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		// The whole body is read into memory and every response is rebuilt with the text/json
		// type, even when no prefix was present. For example, ")]}'\n{...}" becomes "{...}".
		okhttp3.Response response = chain.proceed(chain.request());

		String body = response.body().string();
		// Fix Gerrit bug by removing the prefix from the response body
		if (body.startsWith(JSON_BUG_PREFIX)) {
			body = body.substring(JSON_BUG_PREFIX.length());
		}
		return response.newBuilder().body(ResponseBody.create(MediaType.parse(JSON_MEDIA_TYPE), body)).build();
	}

	/**
	 * Creates a retrofit API that will not use the {@link Gson} object mapper internally. This is used to fetch
	 * the projects from Gerrit.
	 */
	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		OkHttpClient client = RestClientUtils.createHttpClientWithCookies(url, userName, password, cookieStringList,
				readTimeoutSeconds, authenticationMode, GerritRestClient::jsonBugfixInterceptor);

		// Without a converter factory, calls on this proxy must declare ResponseBody results and
		// parse the JSON themselves.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url)
				.client(client)
				.build();

		return retrofit.create(IGerritRestApi.class);
	}

	public ChangeInfo getChangeDetails(String changeId) throws SolmeRioException {
		try {
			// Failing responses throw through RestClientUtils, and IO failures are wrapped in
			// SolmeRioException.
			Response<ChangeInfo> response = gerritRestApi.getChangeDetail(changeId).execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
			return response.body();
		} catch (IOException ioException) {
			throw new SolmeRioException(ioException);
		}
	}
}
