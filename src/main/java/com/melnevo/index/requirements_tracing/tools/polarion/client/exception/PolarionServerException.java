package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

/**
 * Thrown when the Polarion server reports an error for a request.
 */
public class PolarionServerException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PolarionServerException(String message) {
		super(message);
	}

	/** Constructor. */
	public PolarionServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
