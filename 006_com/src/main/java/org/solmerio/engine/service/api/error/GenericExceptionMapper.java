package org.solmerio.engine.service.api.error;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.io.EofException;

/** Maps all exceptions thrown by REST services. */
@Provider
public class GenericExceptionMapper extends ExceptionMapperBase<Throwable> {

	/** {@inheritDoc} */
	@Override
	public Response toResponse(Throwable e) {
		// The client has gone away, so the failure is logged only at debug level and not as an
		// error.
		if (e instanceof EofException) {
			// if the exception is of type EofException, the client has
			// unexpectedly terminated the connection, so we should stop
			// processing the request.
			loggerProvider.get().debug("Client unexpectedly terminated the connection.", e);
			// No error page is built because there is no client left to receive it.
			return null;
		}

		// A JAX-RS client error (e.g. not found, bad request, forbidden) answers with its own status.
		if (e instanceof WebApplicationException) {
			Status status = Status.fromStatusCode(((WebApplicationException) e).getResponse().getStatus());
			if (status != null && status.getFamily() == Status.Family.CLIENT_ERROR) {
				loggerProvider.get().error(getLogMessage(status, (WebApplicationException) e), e);
				return buildResponse(status, e);
			}
		}

		// The HTTP method and full request URI are included so the log identifies the failing
		// call.
		String message = "Critical error handling " + requestProvider.get().getMethod() + " request for '"
				+ requestProvider.get().getUriInfo().getRequestUri() + "': " + e.getMessage();
		loggerProvider.get().error(message, e);
		return buildResponse(Status.INTERNAL_SERVER_ERROR, e);
	}

}
