package org.solmerio.engine.service.permissions;

import java.net.HttpURLConnection;

import org.solmerio.engine.service.error.ServiceException;

/**
 * Exception thrown if the current user lacks a permission needed for the
 * request. Maps to HTTP status 403 (Forbidden).
 */
public class UnauthorizedException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnauthorizedException(String message) {
		super(message, HttpURLConnection.HTTP_FORBIDDEN);
	}

	/** Constructor. */
	public UnauthorizedException(String message, Throwable cause) {
		super(message, cause, HttpURLConnection.HTTP_FORBIDDEN);
	}
}
