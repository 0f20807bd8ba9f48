package com.melnevo.index.issues;

/**
 * Thrown when the communication with an issue tracker fails or its answer cannot be understood.
 */
public class BugTrackerException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
