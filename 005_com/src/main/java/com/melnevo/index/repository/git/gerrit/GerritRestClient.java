package com.melnevo.index.repository.git.gerrit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;
import com.melnevo.index.utils.RestClientBase;
import com.melnevo.core.rest.RestClientUtils;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Utility class for executing requests to Gerrit's REST API.
 */
public class GerritRestClient extends RestClientBase {

	/**
	 * Media type attached to every body rewritten by jsonBugfixInterceptor, whatever content type
	 * the server sent.
	 */
	private static final String JSON_MEDIA_TYPE = "text/json";

	/**
	 * All JSON responses of the Gerrit REST API may contain this prefix, which
	 * must be cut off before parsing the actual JSON-object.
	 */
	private static final String JSON_BUG_PREFIX = ")]}'\n";
	private static final String GERRIT = ERepositoryConnector.GERRIT.getReadableName();

	/** The Gerrit Rest API which should be used. */
	private final IGerritRestApi gerritRestApi;
	/**
	 * Built without a converter factory, so only methods returning a raw ResponseBody can be
	 * called through it. getProjects uses it so the body can be checked as JSON before parsing.
	 */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/**
	 * Creates the REST service client.
	 *
	 * @param repositoryUrl
	 *            The URL of the Gerrit Repository.
	 * @param userName
	 *            The used username for login to Gerrit.
	 * @param password
	 *            The used password for login to Gerrit.
	 * @param readTimeoutSeconds
	 *            The read timeout for REST calls in seconds.
	 * @param authenticationMode
	 *            The authentication mode.
	 * @throws URISyntaxException
	 *             Thrown on invalid URLs.
	 */
	public GerritRestClient(String repositoryUrl, String userName, String password,
			List<String> cookieNamesAndValues, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		super(repositoryUrl, userName, password);
		gerritRestApi = createGerritRestApi(cookieNamesAndValues, readTimeoutSeconds, authenticationMode);
		gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookieNamesAndValues,
				readTimeoutSeconds, authenticationMode);
	}

	/** Return all projects for Gerrit-Instance. */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException  {
		try {
			// The raw body is fetched so that a successful status with a non-JSON body becomes a
			// readable ConnectorValidationException rather than a Gson parse error.
			Response<ResponseBody> response = gerritRestApiWithoutObjectMapper.getProjects().execute();
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException(
						"Could not connect to review API! HTTP Status Code " + response.code());
			}
			// string() reads the whole body and closes it, so it can be called only once per
			// response.
			String body = response.body().string();
			
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException(
						"Could not connect to review API! The following response was returned trying to fetch all projects:\n" + body);
			}
			
			Gson projectsConverter = new GsonBuilder().create();					
			// The response is a JSON object of ProjectInfo entries; only the values are returned
			// and the keys are discarded.
			Map<String, ProjectInfo> projects = projectsConverter.fromJson(body, getStringToProjectInfoMapType());
			return projects.values();
		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Describes Map<String, ProjectInfo> at runtime, because Gson cannot recover generic arguments
	 * from Map.class alone. The owner is null because Map is a top-level type.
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
				return new Type[] {String.class, ProjectInfo.class};
			}
		};
	}

	/**
	 * Request all open {@link ChangeInfo}s of the Gerrit-Instance for the
	 * specific project. @param project The project id which was used to create
	 * the enclosing repository.
	 */
	public List<ChangeInfo> getOpenChanges(String project) throws SolmeRioException {
		try {
			// The query is declared encoded = true, so "+" reaches Gerrit unchanged as the
			// separator between the two operators. The project string is inserted without escaping
			// and must already be URL-safe.
			Response<List<ChangeInfo>> response = gerritRestApi.queryChanges("status:open+project:" + project)
					.execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
			return response.body();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Queries the modified files from all revisions for a given change.
	 *
	 * @param changeId
	 *            The change id.
	 * @return The modified files of the change.
	 * @throws SolmeRioException
	 */
	public Set<String> getAllModifiedFiles(String changeId) throws SolmeRioException {
		try {
			Response<ChangeInfo> response = gerritRestApi.getChange(changeId).execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
			Map<String, RevisionInfo> revisions = response.body().revisions;
			// A change without revisions gives an empty set rather than failing on the stream.
			// Files touched in several patch sets appear only once in the set.
			if (CollectionUtils.isNullOrEmpty(revisions)) {
				return Collections.emptySet();
			}
			// concat filenames of all patch sets
			return revisions.values().stream().flatMap(revisionInfo -> revisionInfo.getFilenames().stream())
					.collect(Collectors.toSet());
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * @param changeId the change that should be reviewed
	 * @param revisionId id of the revision that should be reviewed
	 * @param reviewInput review input containing annotations for the respective revision
	 * @return map on string to string containing the given annotations for the revision
	 * @throws SolmeRioException
	 */
	public Map<String, String> uploadReview(String changeId, String revisionId, ReviewInput reviewInput) throws SolmeRioException {
		try {
			Response<ReviewInfo> response = gerritRestApi.uploadReview(changeId, revisionId, reviewInput).execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, GERRIT);
			return response.body().labels;
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Creates the REST service client.
	 */
	private IGerritRestApi createGerritRestApi(List<String> cookieNamesAndValues,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		// Both Retrofit instances use the same interceptor, so every response has the prefix
		// removed before a converter or caller sees it.
		OkHttpClient httpClient = RestClientUtils.createHttpClient(url, userName, password,
				cookieNamesAndValues, readTimeoutSeconds, authenticationMode, GerritRestClient::jsonBugfixInterceptor);

		Gson gson = new GsonBuilder().create();

		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(httpClient)
				.addConverterFactory(GsonConverterFactory.create(gson)).build();

		return retrofit.create(IGerritRestApi.class);
	}
	
	/**
	 * Buffers the full body in memory. The prefix is removed only when it stands at the very
	 * start. For example, ")]}'\n{}" becomes "{}", dropping 5 characters, while a body without the
	 * prefix passes through unchanged.
	 */
	private static okhttp3.Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		okhttp3.Response response = chain.proceed(chain.request());
		String responseBody = response.body().string();
		if (responseBody.startsWith(JSON_BUG_PREFIX)) {
			responseBody = responseBody.substring(JSON_BUG_PREFIX.length());
		}

		// The original body was consumed by string() above, so a new body must be built. With no
		// charset in the media type, the string is encoded as UTF-8.
		return response.newBuilder().body(ResponseBody.create(MediaType.parse(JSON_MEDIA_TYPE), responseBody))
				.build();
	}

	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> cookieNamesAndValues,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		OkHttpClient httpClient = RestClientUtils.createHttpClient(url, userName, password,
				cookieNamesAndValues, readTimeoutSeconds, authenticationMode, GerritRestClient::jsonBugfixInterceptor);

		// With no converter, Retrofit's built-in converters only handle ResponseBody and similar
		// raw types.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(httpClient).build();

		return retrofit.create(IGerritRestApi.class);
	}
}
