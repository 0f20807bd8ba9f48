package org.solmerio.engine.service.core;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.solmerio.engine.service.shared.EMimeType;

/**
 * The result of a service call: HTTP status code, MIME type, payload and
 * additional headers. Instances are immutable.
 */
public class HttpResult {

	/** Name of the header that marks a result as file download. */
	private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

	/** Name of the location header used for redirects. */
	private static final String LOCATION_HEADER = "Location";

	/** The HTTP status code. */
	private final int statusCode;

	/** The MIME type of the payload. */
	private final EMimeType mimeType;

	/** Whether the payload is binary (and not text). */
	private final boolean binary;

	/** The payload. */
	private final byte[] payload;

	/** Additional headers sent with the result. */
	private final Map<String, String> customHeaders;

	/** Constructor for a successful text result. */
	public HttpResult(EMimeType mimeType, String payload) {
		this(mimeType, payload, Collections.emptyMap());
	}

	/** Constructor for a successful text result with additional headers. */
	public HttpResult(EMimeType mimeType, String payload, Map<String, String> customHeaders) {
		this(HttpURLConnection.HTTP_OK, mimeType, false, payload.getBytes(StandardCharsets.UTF_8), customHeaders);
	}

	/** Constructor for a successful binary result. */
	public HttpResult(EMimeType mimeType, byte[] payload) {
		this(HttpURLConnection.HTTP_OK, mimeType, true, payload);
	}

	/** Constructor. */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary, byte[] payload) {
		this(statusCode, mimeType, binary, payload, Collections.emptyMap());
	}

	/** Constructor. */
	public HttpResult(int statusCode, EMimeType mimeType, boolean binary, byte[] payload,
			Map<String, String> customHeaders) {
		this.statusCode = statusCode;
		this.mimeType = mimeType;
		this.binary = binary;
		this.payload = payload;
		this.customHeaders = new HashMap<>(customHeaders);
	}

	/** Returns the HTTP status code. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns the MIME type of the payload. */
	public EMimeType getMimeType() {
		return mimeType;
	}

	/** Returns whether the payload is binary. */
	public boolean isBinary() {
		return binary;
	}

	/** Returns the payload. */
	public byte[] getPayload() {
		return payload;
	}

	/** Returns a modifiable copy of the additional headers. */
	public Map<String, String> getCustomHeadersAsCopy() {
		return new HashMap<>(customHeaders);
	}

	/** Returns a copy of this result with the given status code. */
	public HttpResult createWithStatusCode(int newStatusCode) {
		return new HttpResult(newStatusCode, mimeType, binary, payload, customHeaders);
	}

	/**
	 * Converts this result into a JAX-RS response with the same status, MIME
	 * type, payload and headers.
	 */
	public Response convertToResponse() {
		Response.ResponseBuilder builder = Response.status(statusCode).entity(payload);
		if (mimeType != null) {
			builder.type(mimeType.getType());
		}
		for (Map.Entry<String, String> header : customHeaders.entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		return builder.build();
	}

	/** Returns the header that makes clients treat the result as file download. */
	public static Map<String, String> getFileDownloadHeader() {
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_DISPOSITION_HEADER, "attachment");
		return headers;
	}

	/**
	 * Returns the header that makes clients treat the result as download of a
	 * file with the given name and extension.
	 */
	public static Map<String, String> getFileDownloadHeader(String fileName, String extension) {
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_DISPOSITION_HEADER, "attachment; filename=\"" + fileName + "." + extension + "\"");
		return headers;
	}

	/**
	 * Returns the absolute location "/&lt;prefix&gt;/&lt;location&gt;" with
	 * exactly one slash between the parts.
	 */
	private static String createRedirectLocation(String location, String urlPrefix) {
		String prefix = urlPrefix.replaceAll("^/+|/+$", "");
		if (!prefix.isEmpty()) {
			prefix += "/";
		}
		return "/" + prefix + location.replaceAll("^/+", "");
	}

	/**
	 * Creates a result that redirects the client (HTTP 303 See Other) to the
	 * given location, which is relative to the URL prefix of the server.
	 */
	public static HttpResult createRedirect(String location, ISolmeRioServiceInfo serviceInfo) {
		Map<String, String> headers = new HashMap<>();
		headers.put(LOCATION_HEADER,
				createRedirectLocation(location, serviceInfo.getServerConfiguration().getUrlPrefix()));
		return new HttpResult(HttpURLConnection.HTTP_SEE_OTHER, EMimeType.PLAIN, false, new byte[0], headers);
	}
}
