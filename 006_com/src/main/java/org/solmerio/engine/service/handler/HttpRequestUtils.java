package org.solmerio.engine.service.handler;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SoyMapData;
import com.google.template.soy.tofu.SoyTofu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.glassfish.jersey.message.MessageUtils;

/**
 * Utility functions for dealing with the HTTP requests processed by the web
 * service.
 */
public class HttpRequestUtils {

	/** Type as used for multi-part form data. */
	public static final String MULTIPART_FORMDATA_TYPE = MediaType.MULTIPART_FORM_DATA;

	/** Info passed to jetty to configure multi-part handling */
	private static final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(
			FileSystemUtils.TEMP_DIR_PATH, -1, -1, 1048576);

	/**
	 * The maximum allowed part size. This is limited in
	 * {@link org.eclipse.jetty.util.MultiPartInputStreamParser.MultiPart} and
	 * thus must not exceed {@link Integer#MAX_VALUE}.
	 */
	private static final int MAX_PART_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Reads the multi-part data from a {@link HttpServletRequest} into a
	 * {@link PairList}.
	 */
	public static PairList<String, LazyMultiPartContent> getMultipartData(
			HttpServletRequest request) throws IOException, ServiceException {
		PairList<String, LazyMultiPartContent> parameterPairList = new PairList<>();

		// Only POST requests with a multipart/form-data content type are parsed. Any other request
		// gets an empty list, not null.
		boolean isMultipartRequest = HttpMethod.POST.is(request.getMethod())
				&& request.getContentType() != null
				&& request.getContentType().startsWith(MULTIPART_FORMDATA_TYPE);

		if (!isMultipartRequest) {
			return parameterPairList;
		}

		// This must be set before getParts() is called, because Jetty reads this attribute when it
		// parses the parts. The config sets no file or request size limit, and any part over
		// 1048576 bytes is written to the temp directory.
		request.setAttribute("org.eclipse.jetty.multipartConfig",
				MULTI_PART_CONFIG);

		try {
			for (Part part : request.getParts()) {
				// This should never exceed MAX_PART_SIZE, but we error if it
				// occurs nevertheless.
				long size = part.getSize();
				// Parts named "backup" skip the size limit.
				if ((size > MAX_PART_SIZE) && !isBackupUpload(part)) {
					throw new BadRequestException("Size of request part '"
							+ part + "' exceeds maximum allowed size: " + size
							+ " (max allowed: " + MAX_PART_SIZE + ")");
				}
				// Parts are kept in request order, and duplicate names are all kept. Content is
				// not read here; LazyMultiPartContent reads it on demand.
				parameterPairList.add(part.getName(), new LazyMultiPartContent(
						part));
			}
		} catch (ServletException e) {
			throw new InternalServiceException("Unable to parse the request", e);
		}

		return parameterPairList;
	}

	/** Returns <code>true</code> if this is a backup upload */
	private static boolean isBackupUpload(Part part) {
		return  part.getName().equals("backup");
	}

	/**
	 * Determines a set of ETags from an HTTP request.
	 */
	/* package */static Set<String> determineBrowserEtags(
			ContainerRequestContext request) {
		Set<String> cachedTags = new HashSet<>();

		String ifNoneMatch = request.getHeaderString(HttpHeaders.IF_NONE_MATCH);
		if (ifNoneMatch == null) {
			return cachedTags;
		}
		// Quotes and spaces are removed from each entry, so the header value "a", "b" yields {a,
		// b}.
		for (String part : ifNoneMatch.split(",")) {
			cachedTags.add(part.replaceAll("[\" ]+", ""));
		}

		return cachedTags;
	}

	/**
	 * Parses the "Accept" header in HTTP requests. This implementation is quite
	 * rudimentary and aims to handle the value produced by common browsers.
	 */
	/* package */static List<EMimeType> parseAcceptHeader(String acceptHeader) {
		List<EMimeType> result = new ArrayList<>();
		if (acceptHeader == null) {
			return result;
		}

		// Entries that EMimeType.fromType cannot map are dropped. The remaining types keep their
		// order in the header.
		for (String type : acceptHeader.split(",")) {
			EMimeType mimeType = EMimeType.fromType(type);
			if (mimeType != null) {
				result.add(mimeType);
			}
		}
		return result;
	}

	/**
	 * Reads the content of the given {@link ContainerRequestContext} and
	 * returns as string.
	 */
	public static String readContent(ContainerRequestContext request)
			throws IOException {
		InputStream inputStream = request.getEntityStream();
		Charset charset = MessageUtils.getCharset(request.getMediaType());
		return FileSystemUtils.readStream(inputStream, charset);
	}

	/** Create a string representation of the parameters. */
	public static String createParameterString(
			ContainerRequestContext requestContext) {
		StringBuilder message = new StringBuilder();

		MultivaluedMap<String, String> parameterMap = requestContext
				.getUriInfo().getQueryParameters();

		if (!parameterMap.isEmpty()) {
			List<String> parameters = new ArrayList<>(parameterMap.keySet());
			// The output has the form "a=[1,2] b=[x]". Names follow the map's key order, and
			// multiple values are joined with commas.
			for (int i = 0; i < parameters.size(); i++) {
				if (i != 0) {
					message.append(' ');
				}
				message.append(parameters.get(i)).append("=[")
						.append(StringUtils.concat(
								parameterMap.get(parameters.get(i)), ","))
						.append("]");
			}
		}
		return message.toString();
	}

	/** Generates Error Page for invalid request URL. */
	public static String getHttp404ErrorPageHtml(
			ContainerRequestContext requestContext) {

		String requestUrl = requestContext.getUriInfo().getRequestUri()
				.toString();

		Resource resource = Resource.of(HttpRequestUtils.class,
				"html_pages/NotFoundPage.soy");

		// The template is compiled again on every call. The request URL goes to the template as
		// the "url" data entry.
		SoyFileSet soyFileSet = SoyFileSet.builder()
				.add(resource.getContent(), resource.getPath()).build();
		SoyTofu compiledSoyFileset = soyFileSet.compileToTofu();

		return compiledSoyFileset.newRenderer("ts.pages.NotFoundPage.notFound")
				.setData(new SoyMapData("url", requestUrl)).render();
	}

	/** Generates Error Page for invalid request URL. */
	/* package */static HttpResult getHttp404ErrorPage(
			ContainerRequestContext requestContext) {

		String errorHtmlPage = getHttp404ErrorPageHtml(requestContext);
		return new HttpResult(Response.Status.NOT_FOUND.getStatusCode(),
				EMimeType.HTML, false, StringUtils.stringToBytes(errorHtmlPage));
	}

	/**
	 * Creates the HTTP exception page for the given request and exception
	 * information.
	 */
	public static String getHttpExceptionPage(
			ContainerRequestContext requestContext, Response.Status code, Throwable e) {

		StringBuilder builder = new StringBuilder();

		// The short form gives only status and message, leaving out the request, headers and stack
		// trace.
		if (shouldHideStacktrace(code)) {
			builder.append("HTTP Status Code: ").append(code.getStatusCode())
					.append(" ").append(code.getReasonPhrase())
					.append(StringUtils.LINE_SEPARATOR);
			builder.append("Message: ").append(extractMessage(e));
			return builder.toString();
		}

		builder.append("Request: ").append(requestContext.getMethod())
				.append(" ").append(requestContext.getUriInfo().getRequestUri())
				.append(StringUtils.LINE_SEPARATOR);

		builder.append("Headers:").append(StringUtils.LINE_SEPARATOR);
		// Headers are sorted so the output does not depend on header order in the request.
		for (String headerName : CollectionUtils.sort(requestContext
				.getHeaders().keySet())) {
			String headerValue = requestContext.getHeaderString(headerName);
			// Filter the authorization header
			if (headerName.equalsIgnoreCase(HttpHeaders.AUTHORIZATION)) {
				// The credential value never appears on the page, even in dev mode.
				headerValue = "<REMOVED>";
			}
			builder.append("\t").append(headerName).append(" = ")
					.append(headerValue).append(StringUtils.LINE_SEPARATOR);
		}
		builder.append(StringUtils.LINE_SEPARATOR);

		builder.append("HTTP Status Code: ").append(code.getStatusCode())
				.append(" ").append(code.getReasonPhrase())
				.append(StringUtils.LINE_SEPARATOR);
		builder.append("Message: ").append(extractMessage(e))
				.append(StringUtils.LINE_SEPARATOR);
		builder.append("Exception:").append(StringUtils.LINE_SEPARATOR)
				.append(StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.obtainStackTrace(e));

		return builder.toString();
	}

	/** Decides whether the stack trace should be hidden from the user. */
	private static boolean shouldHideStacktrace(Response.Status code) {
		// Always hide the stack trace if the request entity was too large.
		if (code == Response.Status.REQUEST_ENTITY_TOO_LARGE) {
			// This case comes before the dev-mode check, so a 413 never shows a stack trace.
			return true;
		}

		return !EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
	}

	/**
	 * Takes a {@link Throwable} and tries to extract a message from it. The
	 * message will be taken from the cause if the message of a
	 * {@link WebApplicationException} starts with "HTTP " and it has a cause.
	 */
	private static String extractMessage(Throwable e) {
		// A JAX-RS WebApplicationException with no explicit message carries a generic "HTTP
		// <status> <reason>" text. The cause's message is more specific, so it is used when a
		// cause exists.
		if (e instanceof WebApplicationException
				&& e.getMessage().startsWith("HTTP ") && (e.getCause() != null)) {
			return e.getCause().getMessage();
		}
		return e.getMessage();
	}

	/** Returns whether the URL target is being asked for as an HTML page. */
	public static boolean isHtmlRequest(String originalTarget) {
		// Adding the leading slash first means a target starting with "p/" is also caught. For
		// example, "p/x.html" becomes "/p/x.html" and is not an HTML request.
		return originalTarget.endsWith(".html")
				&& !StringUtils.ensureStartsWith(originalTarget, "/").contains(
						"/p/");
	}
	/**
	 * Returns all multipart data for a parameter name. The list is empty if
	 * there is none.
	 */
	public static List<LazyMultiPartContent> getMultipartDataForParameterName(String parameter,
			HttpQuery query) {
		List<LazyMultiPartContent> result = new ArrayList<>();

		PairList<String, LazyMultiPartContent> parameterPairList = query.getMultipartData();
		for (int i = 0; i < parameterPairList.size(); i++) {
			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				result.add(parameterPairList.getSecond(i));
			}
		}
		return result;
	}
	
	/**
	 * Returns the first multipart data for a parameter name. If there is none,
	 * null is returned.
	 */
	public static LazyMultiPartContent getFirstValueOfMultipartDataForParameter(String parameter,
			HttpQuery query) {

		PairList<String, LazyMultiPartContent> parameterPairList = query.getMultipartData();
		for (int i = 0; i < parameterPairList.size(); i++) {
			String parameterName = parameterPairList.getFirst(i);
			if (parameterName.equals(parameter)) {
				return parameterPairList.getSecond(i);
			}
		}
		return null;
	}

	/**
	 * Cleans the content of an HTTP POST request. This method dismisses
	 * whitespace and any enclosing quotes.
	 */
	public static String cleanHTTPPostContent(String content) {
		String payload = content.trim();
		// The length check keeps a lone quote as it is. For example, "\"abc\"" becomes "abc",
		// while "\"" stays unchanged.
		if (payload.startsWith("\"") && payload.endsWith("\"")
				&& payload.length() >= 2) {
			payload = StringUtils.stripSuffix(StringUtils.stripPrefix(payload,
					"\""), "\"");
		}
		return payload;
	}

	/**
	 * Returns <code>true</code> if the status code indicated a success, i.e.,
	 * falls into the 2xx range or is a "See Other" redirect.
	 */
	public static boolean isSuccess(int statusCode) {
		// A 303 redirect counts as success. Other 3xx codes do not.
		return (statusCode >= 200 && statusCode < 300)
				|| (statusCode == HttpStatus.SEE_OTHER_303);
	}

	/**
	 * Constructs the redirect URL from the URL prefix and the Location URL.
	 */
	public static String getRedirectLocation(String location, String urlPrefix) {
		// Slashes are normalized so exactly one separates the parts. For example, prefix "/ts/"
		// with location "/x" gives "/ts/x", and an empty prefix gives "/x".
		urlPrefix = StringUtils.stripSuffix(StringUtils
				.stripPrefix(urlPrefix, "/"), "/");
		if (!StringUtils.isEmpty(urlPrefix)) {
			urlPrefix += "/";
		}
		return "/" + urlPrefix + StringUtils.stripPrefix(location, "/");
	}
}
