package org.solmerio.engine.service;

/** Exception thrown if the service server could not be started, e.g. because its port is in use. */
public class ServerStartFailedException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServerStartFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
