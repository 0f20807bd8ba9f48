package eu.galriro.check.framework.core;

/**
 * Thrown if a check cannot be created, initialized or executed.
 */
public class CheckException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
