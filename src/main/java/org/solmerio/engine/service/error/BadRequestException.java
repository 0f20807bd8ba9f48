package org.solmerio.engine.service.error;

import java.net.HttpURLConnection;

/**
 * Exception thrown if the request of a client is malformed, e.g. a parameter is
 * missing or invalid. Maps to HTTP status 400.
 */
public class BadRequestException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BadRequestException(String message) {
		super(message, HttpURLConnection.HTTP_BAD_REQUEST);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable cause) {
		super(message, cause, HttpURLConnection.HTTP_BAD_REQUEST);
	}
}
