package org.solmerio.engine.service.error;

import java.net.HttpURLConnection;

/** Exception thrown if the payload of a request exceeds the allowed limits. Maps to HTTP status 413. */
public class PayloadTooLargeException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PayloadTooLargeException(String message) {
		super(message, HttpURLConnection.HTTP_ENTITY_TOO_LARGE);
	}
}
