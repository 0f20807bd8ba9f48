package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

/**
 * Thrown when a request to Polarion cannot be made by the client, e.g. because of a connection problem.
 */
public class PolarionClientException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PolarionClientException(String message) {
		super(message);
	}

	/** Constructor. */
	public PolarionClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
