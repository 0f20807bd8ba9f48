package org.solmerio.engine.core.driver.error;

/**
 * Thrown when the processor driver fails to set up or execute a processor.
 */
public class DriverException extends Exception {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public DriverException(String message) {
		super(message);
	}
}
