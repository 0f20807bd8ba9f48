package com.melnevo.core.rest;

import com.melnevo.core.rest.cookie.CookiesHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/** Utility methods to work with the Apache HTTP client. */
public class HttpClientUtils {

	/**
	 * SSL context used by createHttpClientBuilder(), if set. Can be overwritten dynamically.
	 */
	private static SSLContext sslContext = null;

	/**
	 * Hostname verifier used by createHttpClientBuilder(), if set. Can be overwritten dynamically.
	 */
	private static HostnameVerifier hostnameVerifier = null;

	/**
	 * Name of the cookie used by SiteMinder.
	 */
	private static final String SITEMINDER_SESSION_COOKIE_NAME = "SMSESSION";

	/**
	 * Creates the HttpClientContext having user's credentials and cookies. If the user is not given it creates empty
	 * HttpClientContext. If the cookie is not given it only adds the user credentials.
	 */
	public static HttpClientContext getContext(String url, String userName, String password, List<String> cookies)
			throws URISyntaxException {

		// userName and password must not be null, and the url must parse as a URI, even when no
		// credentials are used.
		HttpClientContext context = HttpClientContext.create();
		URI uri = new URI(url);
		// Credentials are added only when both parts are non-empty. A user with an empty password
		// gets no authentication at all.
		if (!userName.isEmpty() && !password.isEmpty()) {
			addBasicAuthentication(context, uri, userName, password);
		}

		// A null or empty cookie list leaves the context without a cookie store from this method.
		if (cookies != null && !cookies.isEmpty()) {
			addCookies(context, uri, cookies);
		}

		return context;
	}

	/** Adds the authentication data for connecting to a server requiring basic authentication (username/password). */
	private static void addBasicAuthentication(HttpClientContext context, URI uri, String userName, String password) {
		HttpHost targetHost = URIUtils.extractHost(uri);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// extractHost gives port -1 when the URL has none, and AuthScope treats -1 as any port.
		// The credentials are then bound to the host only.
		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(),
						targetHost.getPort()),
				new UsernamePasswordCredentials(userName, password));

		// Putting a BasicScheme into the auth cache makes the client send the credentials with the
		// first request instead of waiting for a 401 challenge.
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);
	}

	/**
	 * Adds the provided cookies to the HttpClientContext.
	 */
	private static void addCookies(HttpClientContext context, URI uri, List<String> cookies) {
		context.setCookieStore(CookiesHandler.getCookieStore(uri, cookies));
	}

	/** Checks the status code of a request and throws an exception if the status code is not 200 (OK) or 204 (No content). */
	public static <T extends Exception> void checkStatusCode(StatusLine statusLine,
															 String serverType, URI uri, Function<String, T> exceptionFactory) throws T {
		// Only 200 and 204 pass, so other success codes such as 201 or 202 are reported as errors
		// too.
		if (statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
			String message;
			switch (statusLine.getStatusCode()) {
				case HttpStatus.SC_UNAUTHORIZED:
					message = "Authentication failed. Username/password incorrect?";
					break;
				case HttpStatus.SC_FORBIDDEN:
					message = "It is forbidden to gather info from the " + serverType
							+ " server. Does the user have the necessary rights to access the server?";
					break;
				case HttpStatus.SC_NOT_FOUND:
					message = serverType
							+ " server returned error code 404/not found. Is the server URL correct? Given: "
							+ uri;
					break;
				default:
					message =
							"Unable to gather the information from the " + serverType + " server at " + uri
									+ ". Error code " + statusLine.getStatusCode()
									+ ".";
			}
			throw exceptionFactory.apply(message + " (" + statusLine.getReasonPhrase() + ")");
		}
	}

	/**
	 * Executes a GET request and executes it a second time if a SiteMinder cookie needs to be fetched.
	 */
	public static CloseableHttpResponse executeGet(CloseableHttpClient httpclient, URI uri, HttpClientContext context)
			throws URISyntaxException, IOException {
		CloseableHttpResponse response = httpclient.execute(new HttpGet(uri), context);
		return retryGetForSiteMinderIfNecessary(response, context, httpclient, uri);
	}

	/**
	 * The SiteMinder cookie is not retrieved automatically when it is needed. In case there is a SiteMinder cookie on
	 * the server but we have not already loaded it into the store, we receive a 403. The newly retrieved cookie is
	 * stored in the HttpClientContext, and therefore repeating the request with the now updated HttpClientContext will
	 * lead to a successful response.
	 */
	public static CloseableHttpResponse retryGetForSiteMinderIfNecessary(CloseableHttpResponse response,
																		 HttpClientContext context, CloseableHttpClient httpclient, URI uri)
			throws URISyntaxException, IOException {
		// Only a 403 is retried. The cookie store is expected to already hold cookies set by that
		// response.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			List<Cookie> cookiesFromResponse = context.getCookieStore().getCookies();
			if (cookiesFromResponse.stream().anyMatch(cookie -> cookie.getName().equals(SITEMINDER_SESSION_COOKIE_NAME))) {
				// The retry is sent once, and its response is returned as it is.
				response.close();
				return httpclient.execute(new HttpGet(uri), context);
			}
		}
		return response;
	}

	/**
	 * Attaches the payload as a string entity and sends the request with the given context.
	 */
	private static CloseableHttpResponse executeEntityRequest(HttpEntityEnclosingRequestBase request,
															  CloseableHttpClient httpclient, HttpContext context, String payload, ContentType contentType) throws IOException {
		// Without a content type, StringEntity defaults to text/plain with ISO-8859-1, so
		// characters outside that charset are not preserved.
		if (contentType != null) {
			request.setEntity(new StringEntity(payload, contentType));
		} else {
			request.setEntity(new StringEntity(payload));
		}
		return httpclient.execute(request, context);
	}

	/** Executes a POST request with the provides payload. */
	public static CloseableHttpResponse executePost(CloseableHttpClient httpclient, URI uri, HttpContext context,
													String payload) throws IOException {
		HttpPost request = new HttpPost(uri);
		// POST bodies are always sent with the default text/plain content type.
		return executeEntityRequest(request, httpclient, context, payload, null);
	}

	/** Executes a PUT request with the provides payload and content type. */
	public static CloseableHttpResponse executePut(CloseableHttpClient httpclient, URI uri, HttpContext context,
												   String payload, ContentType contentType) throws IOException {
		HttpPut request = new HttpPut(uri);
		return executeEntityRequest(request, httpclient, context, payload, contentType);
	}

	/**
	 * Adds the systems properties and the SSL context and the hostname verifier to the client builder.
	 */
	public static HttpClientBuilder createHttpClientBuilder() {
		// useSystemProperties picks up JVM settings such as proxies and trust stores. The SSL
		// context and verifier set below take precedence over them.
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		if (sslContext != null) {
			builder.setSSLContext(sslContext);
		}
		if (hostnameVerifier != null) {
			builder.setSSLHostnameVerifier(hostnameVerifier);
		}
		return builder;
	}

	/**
	 * Creates an HttpClientBuilder with the given timeout for connecting, requesting a connection and the socket.
	 * <p>
	 * The maximum amount of time to wait for data on a socket. A timeout value of delta-T milliseconds for a socket
	 * allows the socket until T milliseconds after a connection is established to receive the next packet of data. For
	 * a timeout of 0 milliseconds (the default), there is no timeout.
	 */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMilliSeconds) {
		// The timeout must fit in an int. Larger values wrap on the cast, e.g. 2147483648 becomes
		// negative.
		int timeout = (int) timeoutMilliSeconds;
		// The same value limits connecting, leasing a pooled connection and waiting for data. 0
		// disables each limit.
		RequestConfig.Builder requestBuilder = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout);
		// The socket config gets the same value, so the limit also applies at the socket level
		// outside the request config.
		return createHttpClientBuilder()
				.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout((int) timeoutMilliSeconds).build())
				.setDefaultRequestConfig(requestBuilder.build());
	}

	/**
	 * Overwrites the SSL context and hostname verifier of the {@link HttpClientBuilder} when createHttpClientBuilder()
	 * is used.
	 */
	public static void overwriteSslContextAndHostnameVerifier(SSLContext sslContext,
															   HostnameVerifier hostnameVerifier) {
		// These are static and only affect builders created afterwards. Passing null restores the
		// builder defaults.
		HttpClientUtils.sslContext = sslContext;
		HttpClientUtils.hostnameVerifier = hostnameVerifier;
	}
}
