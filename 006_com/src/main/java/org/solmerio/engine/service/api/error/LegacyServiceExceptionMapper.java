package org.solmerio.engine.service.api.error;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.error.ServiceException;

/**
 * Maps a ServiceException to a response that uses the exception's own HTTP code, and logs it at
 * error level.
 */
@Provider
public class LegacyServiceExceptionMapper extends ExceptionMapperBase<ServiceException> {

	/**
	 * Creates a HTTP response appropriate to the exception and logs the exception message.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Response toResponse(ServiceException e) {
		// The code carried by the exception sets both the logged status and the response status.
		Status status = Status.fromStatusCode(e.getHttpResponseCode());
		loggerProvider.get().error(getLogMessage(status, e), e);
		return buildResponse(status, e);
	}

}
