package org.solmerio.engine.service.shared.client;

/**
 * Exception thrown if the call of a (remote) service fails, e.g. because the
 * server is not reachable or answers with an error.
 */
public class ServiceCallException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceCallException(String message) {
		super(message);
	}

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ServiceCallException(Throwable cause) {
		super(cause);
	}
}
