package org.solmerio.engine.service.config;

/** Exception thrown if the server configuration is invalid. */
public class ConfigurationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
