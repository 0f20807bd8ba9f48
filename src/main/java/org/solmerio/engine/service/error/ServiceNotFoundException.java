package org.solmerio.engine.service.error;

import java.net.HttpURLConnection;

/** Exception thrown if the requested service, resource or entity does not exist. Maps to HTTP status 404. */
public class ServiceNotFoundException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNotFoundException(String message) {
		super(message, HttpURLConnection.HTTP_NOT_FOUND);
	}

	/** Constructor. */
	public ServiceNotFoundException(String message, Throwable cause) {
		super(message, cause, HttpURLConnection.HTTP_NOT_FOUND);
	}
}
