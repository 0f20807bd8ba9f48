package org.solmerio.engine.service.api.error;

import javax.inject.Provider;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.solmerio.engine.index.run.worker.IRecordingLogger;
import org.solmerio.engine.service.handler.HttpRequestUtils;

/**
 * Base class for all mappers of all exceptions thrown by REST services. Builds a
 * {@link Response} to the client.
 * 
 * @param <T>
 *            The type of {@link Throwable} this mapper maps.
 */
public abstract class ExceptionMapperBase<T extends Throwable> implements ExceptionMapper<T> {

	/**
	 * Resolved per request, so get() is only meaningful while a request is being handled.
	 */
	@Context
	protected Provider<ContainerRequestContext> requestProvider;

	@Context
	protected Provider<IRecordingLogger> loggerProvider;

	/** Creates a {@link Response} containing the error page. */
	@SuppressWarnings("deprecation")
	protected Response buildResponse(Status httpStatusCode, T e) {
		ContainerRequestContext requestContext = requestProvider.get();
		ResponseBuilder errorResponse = Response.status(httpStatusCode);

		// Only a 404 on an HTML page path gets the HTML error page. Every other status or path
		// gets a plain text error page.
		if (httpStatusCode == Status.NOT_FOUND && HttpRequestUtils.isHtmlRequest(requestContext.getUriInfo().getPath()))
		// this is a normal HTML request; serve a dedicated error page
		{
			errorResponse.type(MediaType.TEXT_HTML_TYPE)
					.entity(HttpRequestUtils.getHttp404ErrorPageHtml(requestContext));
		} else {
			errorResponse.type(MediaType.TEXT_PLAIN)
					.entity(HttpRequestUtils.getHttpExceptionPage(requestContext, httpStatusCode, e));
		}

		return errorResponse.build();
	}

	/** Returns a compact {@link String} describing the exception and HTTP status. */
	protected static String getLogMessage(Status status, Exception e) {
		// For example "Status 404 Not Found: <message>". If the exception has no message, Java
		// string concatenation inserts "null".
		return "Status " + status.getStatusCode() + " " + status.getReasonPhrase() + ": " + e.getMessage();
	}

}
