package org.solmerio.engine.service.shared.client;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A request to the REST API of a server, together with the format of its
 * response. Executed with {@link #with(ServerDetails, HttpRequest)}.
 * 
 * @param <T>
 *            the type of the response object.
 */
public class HttpRequest<T> {

	/** The status code of successful calls. */
	private static final int STATUS_OK = 200;

	/** The status code of calls to missing resources. */
	private static final int STATUS_NOT_FOUND = 404;

	/** The HTTP request. */
	private final HttpRequestBase request;

	/** The format of the response. */
	private final IDeserializationFormat<T> format;

	/** Constructor. */
	private HttpRequest(HttpRequestBase request, IDeserializationFormat<T> format) {
		this.request = request;
		this.format = format;
	}

	/** Creates a GET request to the given URI, whose JSON response has the given format. */
	public static <T> HttpRequest<T> get(IDeserializationFormat<T> format, String uri) {
		HttpGet get = new HttpGet(uri);
		get.setHeader("Accept", "application/json");
		return new HttpRequest<>(get, format);
	}

	/**
	 * Executes the request on the server with the credentials of the server
	 * details. Returns <code>null</code> if the resource does not exist (404).
	 * 
	 * @throws ServiceCallException
	 *             if the call fails or returns another unsuccessful status.
	 */
	public static <T> T with(ServerDetails serverDetails, HttpRequest<T> request) throws ServiceCallException {
		try (CloseableHttpClient client = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpResponse response = client.execute(request.request,
					ServiceClientUtils.createPreemptiveAuthContext(request.request));
			int statusCode = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity());
			if (statusCode == STATUS_NOT_FOUND) {
				return null;
			}
			if (statusCode != STATUS_OK) {
				throw new ServiceCallException("Service call " + request.request.getURI()
						+ " returned with status code " + statusCode + ": " + body, statusCode, body);
			}
			return request.format.deserialize(body);
		} catch (IOException e) {
			throw new ServiceCallException("Service call " + request.request.getURI() + " failed: " + e.getMessage(),
					e);
		}
	}
}
