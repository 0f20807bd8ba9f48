package org.solmerio.engine.service.error;

/**
 * Base class of all exceptions thrown by services. Carries the HTTP status code
 * that is sent to the client when the exception leaves a service.
 */
public class ServiceException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The HTTP response code that describes this exception. */
	private final int httpResponseCode;

	/** Constructor. */
	public ServiceException(String message, int httpResponseCode) {
		super(message);
		this.httpResponseCode = httpResponseCode;
	}

	/** Constructor. */
	public ServiceException(String message, Throwable cause, int httpResponseCode) {
		super(message, cause);
		this.httpResponseCode = httpResponseCode;
	}

	/** Constructor. */
	public ServiceException(Throwable cause, int httpResponseCode) {
		super(cause);
		this.httpResponseCode = httpResponseCode;
	}

	/** Returns the HTTP response code that describes this exception. */
	public int getHttpResponseCode() {
		return httpResponseCode;
	}
}
