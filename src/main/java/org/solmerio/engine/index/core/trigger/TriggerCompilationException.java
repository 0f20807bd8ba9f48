package org.solmerio.engine.index.core.trigger;

/**
 * Thrown when a trigger cannot be created from its description, e.g. because its class cannot be
 * instantiated or a parameter cannot be set.
 */
public class TriggerCompilationException extends Exception {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Constructor with a message and the exception that caused this one. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor wrapping the exception that caused this one; its message is used. */
	public TriggerCompilationException(Throwable cause) {
		super(cause);
	}
}
