package org.solmerio.engine.service.error;

import java.net.HttpURLConnection;

/** Exception thrown if a service fails for a reason that is not caused by the client. Maps to HTTP status 500. */
public class InternalServiceException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InternalServiceException(String message) {
		super(message, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable cause) {
		super(message, cause, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	/** Constructor. */
	public InternalServiceException(Throwable cause) {
		super(cause, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
}
