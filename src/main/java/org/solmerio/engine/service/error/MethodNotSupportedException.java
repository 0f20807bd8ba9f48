package org.solmerio.engine.service.error;

import java.net.HttpURLConnection;

import org.solmerio.engine.service.core.HttpQuery;

/**
 * Exception thrown if a service is called with an HTTP method it does not
 * support. Maps to HTTP status 405.
 */
public class MethodNotSupportedException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MethodNotSupportedException(HttpQuery query) {
		super("Method " + query.getMethod() + " is not supported for this service", HttpURLConnection.HTTP_BAD_METHOD);
	}
}
