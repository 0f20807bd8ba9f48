package org.solmerio.engine.core.core;

/**
 * Base class of the checked exceptions thrown by processors, triggers and tools when an operation
 * fails.
 */
public class SolmeRioException extends Exception {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Constructor with a message and the exception that caused this one. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor wrapping the exception that caused this one; its message is used. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}
}
