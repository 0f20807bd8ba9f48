package org.solmerio.engine.service.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A request to a service: the HTTP method, the target (the part of the path
 * after the service name), the request parameters, headers, cookies, the
 * content of the request body and multi-part form data.
 */
public class HttpQuery {

	/** Name of the authorization header. */
	private static final String AUTHORIZATION_HEADER = "Authorization";

	/** Name of the accept header. */
	private static final String ACCEPT_HEADER = "Accept";

	/** The HTTP method. */
	private final EHttpMethod method;

	/** The target without leading slash. Empty if there is no target. */
	private final String target;

	/** The parameters of the query (from the URL and from form data). */
	private final Map<String, String[]> parameters;

	/** The headers by case-insensitive name. */
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** The cookies by name. */
	private final Map<String, String> cookies;

	/** The content of the request body. */
	private final String content;

	/** The multi-part form data by part name in request order. */
	private final PairList<String, LazyMultiPartContent> multipartData;

	/**
	 * Constructor.
	 * 
	 * @param target
	 *            the target of the query; a leading slash is removed and
	 *            <code>null</code> is treated as empty target.
	 */
	public HttpQuery(EHttpMethod method, String target, Map<String, String[]> parameters, Map<String, String> headers,
			Map<String, String> cookies, String content, PairList<String, LazyMultiPartContent> multipartData) {
		this.method = method;
		String cleanTarget = target;
		if (cleanTarget == null) {
			cleanTarget = "";
		}
		while (cleanTarget.startsWith("/")) {
			cleanTarget = cleanTarget.substring(1);
		}
		this.target = cleanTarget;
		this.parameters = new LinkedHashMap<>(parameters);
		this.headers.putAll(headers);
		this.cookies = new LinkedHashMap<>(cookies);
		this.content = content;
		this.multipartData = multipartData;
	}

	/** Returns the HTTP method. */
	public EHttpMethod getMethod() {
		return method;
	}

	/**
	 * Checks that the HTTP method of this query is one of the given ones and
	 * throws a {@link MethodNotSupportedException} otherwise.
	 */
	public void checkMethod(EHttpMethod... allowedMethods) throws MethodNotSupportedException {
		if (!Arrays.asList(allowedMethods).contains(method)) {
			throw new MethodNotSupportedException(this);
		}
	}

	/** Returns the target (without leading slash). Empty if there is none. */
	public String getTarget() {
		return target;
	}

	/** Returns the target interpreted as uniform path. */
	public UniformPath getTargetAsUniformPath() {
		List<String> segments = new ArrayList<>();
		for (String segment : target.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return UniformPath.of(segments);
	}

	/** Returns all parameters of this query. */
	public Map<String, String[]> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	/** Returns whether the given parameter is present. */
	public boolean hasParameter(String name) {
		String[] values = parameters.get(name);
		return values != null && values.length > 0;
	}

	/**
	 * Throws a {@link BadRequestException} if the given parameter is not
	 * present.
	 */
	public void requireParameter(String name) throws BadRequestException {
		if (!hasParameter(name)) {
			throw new BadRequestException("Missing required parameter '" + name + "'");
		}
	}

	/**
	 * Returns the (first) value of the given parameter or <code>null</code> if
	 * it is not present.
	 */
	public String getStringParameter(String name) {
		return getStringParameter(name, null);
	}

	/**
	 * Returns the (first) value of the given parameter or the default value if
	 * it is not present.
	 */
	public String getStringParameter(String name, String defaultValue) {
		if (!hasParameter(name)) {
			return defaultValue;
		}
		return parameters.get(name)[0];
	}

	/**
	 * Returns the boolean value of the given parameter. A parameter that is not
	 * present is <code>false</code>; a parameter without value counts as
	 * <code>true</code>.
	 */
	public boolean getBooleanParameter(String name) {
		return getBooleanParameter(name, false);
	}

	/**
	 * Returns the boolean value of the given parameter or the default value if
	 * it is not present. A parameter without value counts as <code>true</code>.
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue) {
		String value = getStringParameter(name);
		if (value == null) {
			return defaultValue;
		}
		if (value.trim().isEmpty()) {
			return true;
		}
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * Returns the integer value of the given parameter or the default value if
	 * it is not present or empty.
	 */
	public int getIntParameter(String name, int defaultValue) throws BadRequestException {
		String value = getStringParameter(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new BadRequestException("Parameter '" + name + "' must be an integer but was: " + value, e);
		}
	}

	/**
	 * Returns the long value of the given parameter or the default value if it
	 * is not present or empty.
	 */
	public long getLongParameter(String name, long defaultValue) throws BadRequestException {
		String value = getStringParameter(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new BadRequestException("Parameter '" + name + "' must be a long integer but was: " + value, e);
		}
	}

	/**
	 * Returns the double value of the given parameter or the default value if
	 * it is not present or empty.
	 */
	public double getDoubleParameter(String name, double defaultValue) throws BadRequestException {
		String value = getStringParameter(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new BadRequestException("Parameter '" + name + "' must be a number but was: " + value, e);
		}
	}

	/**
	 * Returns all values of the given parameter, where each value may also
	 * hold a comma-separated list. Returns <code>null</code> if the parameter
	 * is not present.
	 */
	public List<String> getStringListParameter(String name) {
		if (!hasParameter(name)) {
			return null;
		}
		List<String> result = new ArrayList<>();
		for (String value : parameters.get(name)) {
			for (String part : value.split(",")) {
				String trimmed = part.trim();
				if (!trimmed.isEmpty()) {
					result.add(trimmed);
				}
			}
		}
		return result;
	}

	/**
	 * Returns all values of the given (multi-valued) parameter as given, or an
	 * empty list if it is not present.
	 */
	public List<String> getMultiParameterAsStringList(String name) {
		if (!hasParameter(name)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(parameters.get(name)));
	}

	/**
	 * Returns the values of the given parameter as integers (see
	 * {@link #getStringListParameter(String)}), or an empty list if it is not
	 * present.
	 */
	public List<Integer> getIntegerListParameter(String name) throws BadRequestException {
		List<Integer> result = new ArrayList<>();
		List<String> values = getStringListParameter(name);
		if (values == null) {
			return result;
		}
		for (String value : values) {
			try {
				result.add(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				throw new BadRequestException("Parameter '" + name + "' must hold integers but has: " + value, e);
			}
		}
		return result;
	}

	/**
	 * Returns the values of the given parameter as doubles (see
	 * {@link #getStringListParameter(String)}), or an empty list if it is not
	 * present.
	 */
	public List<Double> getDoubleListParameter(String name) throws BadRequestException {
		List<Double> result = new ArrayList<>();
		List<String> values = getStringListParameter(name);
		if (values == null) {
			return result;
		}
		for (String value : values) {
			try {
				result.add(Double.parseDouble(value));
			} catch (NumberFormatException e) {
				throw new BadRequestException("Parameter '" + name + "' must hold numbers but has: " + value, e);
			}
		}
		return result;
	}

	/** Returns the content of the request body (empty if there is none). */
	public String getContent() {
		if (content == null) {
			return "";
		}
		return content;
	}

	/**
	 * Returns the value of the given header (e.g. an "X-..." header) or
	 * <code>null</code> if it is not present.
	 */
	public String getXHeader(String name) {
		return headers.get(name);
	}

	/**
	 * Returns the value of the authorization header or <code>null</code> if it
	 * is not present.
	 */
	public String getAuthorizationHeader() {
		return headers.get(AUTHORIZATION_HEADER);
	}

	/**
	 * Returns the value of the cookie with the given name or <code>null</code>
	 * if it is not present.
	 */
	public String getCookieValue(String name) {
		return cookies.get(name);
	}

	/** Returns the multi-part form data in request order. */
	public PairList<String, LazyMultiPartContent> getMultipartData() {
		return multipartData;
	}

	/**
	 * Returns the contents of all multi-part form data parts with the given
	 * name as strings.
	 */
	public List<String> getMultiPartDataAsStrings(String name) throws InternalServiceException {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < multipartData.size(); i++) {
			if (multipartData.getFirst(i).equals(name)) {
				result.add(multipartData.getSecond(i).asString());
			}
		}
		return result;
	}

	/**
	 * Returns whether the result should be sent as JSON, i.e. the client does
	 * not explicitly ask for XML only.
	 */
	public boolean isJSONQuery() {
		String accept = headers.get(ACCEPT_HEADER);
		if (accept == null) {
			return true;
		}
		boolean acceptsXml = false;
		for (String type : accept.split(",")) {
			EMimeType mimeType = EMimeType.fromType(type);
			if (mimeType == EMimeType.JSON || mimeType == EMimeType.HTML) {
				return true;
			}
			if (mimeType == EMimeType.XML || type.trim().startsWith("text/xml")) {
				acceptsXml = true;
			}
		}
		return !acceptsXml;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return method + " " + target;
	}
}
