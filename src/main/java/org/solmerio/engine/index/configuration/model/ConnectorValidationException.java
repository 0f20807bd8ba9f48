package org.solmerio.engine.index.configuration.model;

/**
 * Thrown when the settings of a connector are invalid, e.g. a repository cannot be reached.
 */
public class ConnectorValidationException extends Exception {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Constructor with a message and the exception that caused this one. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor wrapping the exception that caused this one; its message is used. */
	public ConnectorValidationException(Throwable cause) {
		super(cause);
	}
}
