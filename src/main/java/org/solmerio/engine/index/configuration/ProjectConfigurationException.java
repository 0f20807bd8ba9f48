package org.solmerio.engine.index.configuration;

/**
 * Thrown when a project configuration is invalid or a project cannot be configured with it.
 */
public class ProjectConfigurationException extends Exception {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Constructor with a message and the exception that caused this one. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor wrapping the exception that caused this one; its message is used. */
	public ProjectConfigurationException(Throwable cause) {
		super(cause);
	}
}
