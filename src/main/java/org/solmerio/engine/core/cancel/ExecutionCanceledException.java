package org.solmerio.engine.core.cancel;

/**
 * Thrown when a running operation notices that it has been canceled.
 */
public class ExecutionCanceledException extends Exception {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public ExecutionCanceledException(String message) {
		super(message);
	}
}
