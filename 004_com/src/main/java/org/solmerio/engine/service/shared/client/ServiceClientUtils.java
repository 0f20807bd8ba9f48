package org.solmerio.engine.service.shared.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility class containing static methods to execute SolmeRio Service calls at a
 * low level.
 */
public class ServiceClientUtils {

	public static final String PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE = "Problem closing HTTP client";

	private static IRequestExecutionInterceptor interceptor;

	/**
	 * @param parametersAndValues
	 *            parameters are a sequence of string like paramName1, paramValue1,
	 *            paramName2, paramValue2, ....
	 */
	public static <T> T executeGetCallOnGlobalService(Class<T> resultClass, ServerDetails serverDetails,
			String service, String... parametersAndValues) throws ServiceCallException {

		// The null project means the URL is just the base, the service name and the encoded
		// parameters.
		HttpGet httpGet = new HttpGet(getGlobalServiceUrl(serverDetails, service, null)
				+ createOptionString(ListMap.of(parametersAndValues)));
		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * Make a simple GET call to the SolmeRio Service. The SolmeRio Service yields an
	 * XML document, which is de-serialized to the result class. Each option pair
	 * is added as "first=second" to the query string.
	 */
	public static <T> T simpleGetCall(String serviceName, Class<T> resultClass, String projectName,
			ServerDetails serverDetails, Pair<?, ?>... options) throws ServiceCallException {

		ListMap<String, String> optsNew = null;
		// With no options, optsNew stays null, so the URL gets no "?" at all. A null first or
		// second element in a pair throws NullPointerException here.
		if (options.length > 0) {
			optsNew = new ListMap<String, String>();
			for (Pair<?, ?> option : options) {
				optsNew.add(option.getFirst().toString(), option.getSecond().toString());
			}
		}

		HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName, serviceName)
				+ createOptionString(optsNew));
		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * This method simplifies all SolmeRio Service calls that should return some data
	 * when addressing a resource identified by a {@link UniformPath}.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, UniformPath uniformPath,
			String projectName, ServerDetails serverDetails, String... options) throws ServiceCallException {
		return uniformPathGetCall(serviceName, resultClass, uniformPath.toString(), projectName, serverDetails, options);
	}

	/**
	 * This method simplifies all SolmeRio Service calls that should return some data
	 * when addressing a resource identified by a {@link UniformPath}.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, String... options) throws ServiceCallException {
		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<String, String>();
			// Each option is a flag name sent with the value "true", for example "x" becomes
			// "?x=true".
			for (String option : options) {
				optsNew.add(option, "true");
			}
		}

		return uniformPathGetCall(serviceName, resultClass, uniformPath, projectName, serverDetails, optsNew);
	}

	/**
	 * This method simplifies all SolmeRio Service calls that should return some data
	 * when addressing a resource identified by a {@link UniformPath}.
	 * 
	 * @param options
	 *            service specific options. the option form serviceUrl/
	 *            {@link UniformPath} ?option1=value1&option2=value2 ...
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, UniformPath uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {
		return uniformPathGetCall(serviceName, resultClass, uniformPath.toString(), projectName, serverDetails, options);
	}

	/**
	 * This method simplifies all SolmeRio Service calls that should return some data
	 * when addressing a resource identified by a {@link UniformPath}.
	 * 
	 * @param options
	 *            service specific options. the option form serviceUrl/
	 *            {@link UniformPath} ?option1=value1&option2=value2 ...
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {
		HttpGet httpGet = new HttpGet(getServiceUrl(serverDetails, projectName, serviceName)
				+ encodeUniformPath(uniformPath) + createOptionString(options));
		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * This method simplifies all SolmeRio Service calls that should return some data
	 * when addressing a resource identified by a {@link UniformPath}.
	 * 
	 * @param options
	 *            service specific options. the option form serviceUrl/
	 *            {@link UniformPath} ?option1=value1&option2=value2 ...
	 */
	public static <T> T uniformPathPutCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, Object body, ListMap<String, String> options)
			throws ServiceCallException {

		HttpPut httpPut = new HttpPut(getServiceUrl(serverDetails, projectName, serviceName)
				+ encodeUniformPath(uniformPath) + createOptionString(options));
		// A null body sends a PUT without an entity. Otherwise the body is sent as JSON in UTF-8.
		if (body != null) {
			httpPut.setEntity(new StringEntity(JsonUtils.serializeToJSON(body), "utf-8"));
		}

		return performCall(resultClass, serverDetails, httpPut);
	}

	/**
	 * Sends a call to the service and after receiving the result, closes the HTTP
	 * client.
	 */
	private static <T> T performCall(Class<T> resultClass, ServerDetails serverDetails, HttpRequestBase httpRequest)
			throws ServiceCallException {
		try (CloseableHttpClient httpClient = getHttpClient(serverDetails)) {
			return executeRequest(httpClient, httpRequest, resultClass);
		} catch (IOException e) {
			throw new ServiceCallException(PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param parametersAndValues
	 *            parameters are a sequence of string like paramName1, paramValue1,
	 *            paramName2, paramValue2, ....
	 */
	public static String createOptionString(String... parametersAndValues) {
		ListMap<String, String> options = ListMap.of(parametersAndValues);
		return createOptionString(options);
	}

	/**
	 * Creates the option string for a URL. Null options are allowed.
	 */
	public static String createOptionString(ListMap<String, String> options) {
		StringBuilder sb = new StringBuilder();
		if (options != null) {
			// The first pair is prefixed with "?" and later ones with "&". A key with several
			// values repeats, so {a:[1,2], b:[3]} gives "?a=1&a=2&b=3". Only values are
			// URL-encoded, not keys. Null or empty options give "".
			String separator = "?";
			for (String option : options.getKeys()) {
				Collection<String> values = options.getCollection(option);
				for (String value : values) {
					value = ServiceUtils.encodeURL(value);
					sb.append(separator).append(option).append('=').append(value);
					separator = "&";
				}
			}
		}
		return sb.toString();
	}

	public static <T> T uniformPathDeleteCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		HttpDelete httpDelete = new HttpDelete(
				getServiceUrl(serverDetails, projectName, serviceName) + encodeUniformPath(uniformPath));
		return performCall(resultClass, serverDetails, httpDelete);
	}

	/**
	 * Create HTTP client that uses the basic auth credentials supplied with the
	 * {@link ServerDetails} object.
	 */
	public static CloseableHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		SSLContext sslContext = SSLContexts.createDefault();
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials to whatever host the request reaches. A new
		// client, and therefore a new connection pool, is built for every call.
		credentialsProvider.setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(serverDetails.getUsername(), serverDetails.getPassword()));
		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		// The same value covers connect, socket read and pool lease, so each phase may take the
		// full time, for example 30 s gives 30000 ms each. Values above 2147483 seconds overflow
		// int.
		int timeoutMilliseconds = serverDetails.getTimeoutSeconds() * 1000;
		requestBuilder = requestBuilder.setConnectTimeout(timeoutMilliseconds);
		requestBuilder = requestBuilder.setSocketTimeout(timeoutMilliseconds);
		requestBuilder = requestBuilder.setConnectionRequestTimeout(timeoutMilliseconds);
		return HttpClients.custom().setSSLSocketFactory(socketFactory)
				.setDefaultRequestConfig(requestBuilder.build()).setDefaultCredentialsProvider(credentialsProvider)
				.build();
	}

	/**
	 * Collates the URL for the service and the project name.
	 */
	public static String getServiceUrl(ServerDetails serverDetails, String projectName, String serviceName) {
		String url = serverDetails.getUrl();
		url = ServiceUtils.padSlash(url);
		// The "p/<project>/" segment is inserted only for project services. padSlash runs before
		// and after each part so the segments stay separated.
		if (projectName != null) {
			url += "p" + "/" + projectName + "/";
		}
		url = ServiceUtils.padSlash(url);
		url += serviceName;
		url = ServiceUtils.padSlash(url);
		return url;
	}

	/** Creates the basic URL for a (non-project) service of the server. */
	public static String getGlobalServiceUrl(ServerDetails serverDetails, String serviceName, String projectName) {
		String url = serverDetails.getUrl();
		url = ServiceUtils.padSlash(url);
		// Unlike getServiceUrl, there is no "p/" segment and no slash padding after the last part,
		// so options are appended directly to the service or project name.
		url += serviceName;
		if (projectName != null) {
			url = ServiceUtils.padSlash(url);
			url += projectName;
		}
		return url;
	}

	/** Adds the given commit descriptor to a list of options. */
	static ListMap<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {
		ListMap<String, String> options = null;
		// A null descriptor yields null options, so no "t" parameter and no query string are
		// added.
		if (commitDescriptor != null) {
			options = new ListMap<String, String>();
			options.add("t", commitDescriptor.toServiceCallFormat());
		}
		return options;
	}

	/** Creates an {@link HttpPut} with the given data as body. */
	public static HttpPut createPut(String url, Object data) {
		return completePutOrPost(data, new HttpPut(url));
	}

	/** Creates an {@link HttpPost} with the given data as body. */
	public static HttpPost createPost(String url, Object data) {
		return completePutOrPost(data, new HttpPost(url));
	}

	/** Creates an {@link HttpPost} with the given data serialized to JSON as body. */
	public static HttpPost createPostForJsonContent(String url, Object data) {
		HttpPost post = new HttpPost(url);
		post.setHeader("Accept", EMimeType.PLAIN.getType());
		post.setHeader("Content-type", EMimeType.PLAIN.getType());
		post.setEntity(new ByteArrayEntity(StringUtils.stringToBytes(JsonUtils.serializeJava8ObjectToJSON(data))));
		return post;
	}

	/**
	 * Complete a put or post request with headers and data. Strings are sent as
	 * plain text, all other data as XML.
	 */
	static <T extends HttpEntityEnclosingRequest> T completePutOrPost(Object data, T putOrPost) {
		putOrPost.setHeader("Accept", EMimeType.XML.getType() + "," + EMimeType.PLAIN.getType());

		// Only an actual String is sent as-is as plain text. Every other object, including a null
		// data value, goes through XML serialization.
		if (data instanceof String) {
			putOrPost.setHeader("Content-type", EMimeType.PLAIN.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils.stringToBytes((String) data)));
		} else {
			putOrPost.setHeader("Content-type", EMimeType.XML.getType());
			putOrPost.setEntity(
					new ByteArrayEntity(StringUtils.stringToBytes(XmlSerializationUtils.serializeToXML(data))));
		}

		return putOrPost;
	}

	/**
	 * Encodes a UniformPath by encoding each segment by itself. To do this properly,
	 * we need to split the path into parts, or else some encoding results would
	 * contain Slash (/), which messed with the path structure.
	 */
	static String encodeUniformPath(String uniformPath) {
		// Each segment is encoded on its own so that an encoded character can never turn into a
		// separator. The leading slash is checked first and put back after rejoining, so "/a/b"
		// keeps its leading slash.
		boolean leadingSlash = uniformPath.startsWith("/");
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = ServiceUtils.encodeURL(parts[i]);
		}
		if (leadingSlash) {
			return "/" + UniformPathUtils.concatenate(parts);
		}
		return UniformPathUtils.concatenate(parts);
	}

	/** Executes the HTTP request. */
	@SuppressWarnings("unchecked")
	public static <T> T executeRequest(HttpClient httpClient, HttpRequestBase httpRequest, Class<T> resultClass)
			throws ServiceCallException {

		// The interceptor is one-shot. It is cleared before handleRequest runs, so any request
		// issued from inside the handler goes to the server rather than back to the interceptor.
		// It then stays unset until setRequestExecutionInterceptor is called again.
		if (interceptor != null) {
			IRequestExecutionInterceptor interceptorCopy = interceptor;
			interceptor = null;
			return (T) interceptorCopy.handleRequest(httpRequest, resultClass);
		}

		// This replaces any Accept header set earlier, including the XML-or-plain value from
		// completePutOrPost. It runs after the interceptor check, so an interceptor sees the
		// request without it.
		httpRequest.setHeader("Accept", EMimeType.XML.getType());

		try {
			HttpResponse response = httpClient.execute(httpRequest, createPreemptiveAuthContext(httpRequest));
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 yields a parsed result, and 404 yields null instead of an exception, so
			// callers must treat null as "not found". Every other status, including other 2xx
			// codes, throws with the response body attached. The position of default among the
			// cases does not matter.
			switch (statusCode) {
			case 200:
				return deriveResponseOnSuccess(resultClass, response);
			default:
				String responseBody = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException("Service returned with status code " + statusCode + ". "
						+ response.getStatusLine().getReasonPhrase() + "\n" + responseBody, statusCode, responseBody);
			case 404:
				return null;
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new ServiceCallException("Service call " + httpRequest.getURI() + " failed:" + e.getMessage(), e);
		}
	}

	private static <T> T deriveResponseOnSuccess(Class<T> resultClass, HttpResponse response) throws IOException {
		// String and byte[] are matched by identity and returned as the raw body. Every other
		// class is parsed as XML, which fails for non-XML bodies.
		if (resultClass == String.class) {
			// Note: Unfortunately, the following line violates the static analysis, for
			// which reason we suppress the warning.
			@SuppressWarnings({ "unchecked", "DataFlowIssue", "Warnings" })
			T result = (T) EntityUtils.toString(response.getEntity());
			return result;
		}
		if (resultClass == byte[].class) {
			// Note: Unfortunately, the following line violates the static analysis, for
			// which reason we suppress the warning.
			@SuppressWarnings({ "unchecked", "DataFlowIssue", "Warnings" })
			T result = (T) EntityUtils.toByteArray(response.getEntity());
			return result;
		}
		return XmlSerializationUtils.deserializeFromXML(EntityUtils.toString(response.getEntity()), resultClass);
	}

	/**
	 * Set the given interceptor. If executeRequest is called, the interceptor will
	 * be invoked. Note that the interceptor is set to null after the first call of
	 * executeRequest when the interceptor was set!
	 */
	public static void setRequestExecutionInterceptor(IRequestExecutionInterceptor interceptor) {
		ServiceClientUtils.interceptor = interceptor;
	}

	/**
	 * Create a context for preemtive auth to be used in {@link CloseableHttpClient}
	 * execute
	 */
	public static HttpClientContext createPreemptiveAuthContext(HttpRequestBase httpRequest) {
		URI uri = httpRequest.getURI();
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		// Caching a BasicScheme for the request's host makes the client send the credentials with
		// the first request, without waiting for a 401 challenge. The host, port and scheme must
		// match the request target for the cache entry to apply.
		authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), basicAuth);
		HttpClientContext context = HttpClientContext.create();
		context.setAuthCache(authCache);
		return context;
	}

	/**
	 * Create a multipart entity out of the given files. Each file is added as a
	 * part with the given parameter name.
	 */
	public static HttpEntity createMultiPartEntity(String parameterName, List<File> files) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		// Every file is added under the same parameter name. An empty list builds a multipart
		// entity with no parts.
		for (File file : files) {
			FormBodyPart _fileBodyPart = FormBodyPartBuilder
					.create(parameterName, new FileBody(file, ContentType.APPLICATION_OCTET_STREAM)).build();
			multipartEntityBuilder.addPart(_fileBodyPart);
		}
		return multipartEntityBuilder.build();
	}

	/** Interceptor for HTTP request execution */
	@FunctionalInterface
	public interface IRequestExecutionInterceptor {

		/** This method is called if a request is being sent. */
		Object handleRequest(HttpRequestBase httpRequest, Class<?> resultClass);
	}
}
