package org.solmerio.engine.service.shared.client;

/**
 * Exception thrown if the call of a (remote) service fails, e.g. because the
 * server is not reachable or answers with an error.
 */
public class ServiceCallException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The HTTP status code of the response, or -1 if the call got no response. */
	private final int statusCode;

	/** The body of the response, or <code>null</code> if the call got no response. */
	private final String responseBody;

	/** Constructor. */
	public ServiceCallException(String message) {
		this(message, null);
	}

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = -1;
		this.responseBody = null;
	}

	/** Constructor. */
	public ServiceCallException(Throwable cause) {
		super(cause);
		this.statusCode = -1;
		this.responseBody = null;
	}

	/**
	 * Constructor for a call answered with an unexpected HTTP status code.
	 * 
	 * @param statusCode
	 *            the HTTP status code of the response.
	 * @param responseBody
	 *            the body of the response.
	 */
	public ServiceCallException(String message, int statusCode, String responseBody) {
		super(message);
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	/** Returns the HTTP status code of the response, or -1 if the call got no response. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns the body of the response, or <code>null</code> if the call got no response. */
	public String getResponseBody() {
		return responseBody;
	}
}
