package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

/**
 * Thrown when no valid session with the Polarion server can be established.
 */
public class PolarionSessionException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PolarionSessionException(String message) {
		super(message);
	}

	/** Constructor. */
	public PolarionSessionException(String message, Throwable cause) {
		super(message, cause);
	}
}
