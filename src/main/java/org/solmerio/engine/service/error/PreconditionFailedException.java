package org.solmerio.engine.service.error;

import java.net.HttpURLConnection;

/**
 * Exception thrown if a precondition of the request (e.g. a required
 * configuration) is not met. Maps to HTTP status 412.
 */
public class PreconditionFailedException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PreconditionFailedException(String message) {
		super(message, HttpURLConnection.HTTP_PRECON_FAILED);
	}

	/** Constructor. */
	public PreconditionFailedException(String message, Throwable cause) {
		super(message, cause, HttpURLConnection.HTTP_PRECON_FAILED);
	}
}
