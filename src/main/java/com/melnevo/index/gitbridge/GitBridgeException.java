package com.melnevo.index.gitbridge;

/**
 * Thrown when importing content into a Git repository (the Git bridge) fails.
 */
public class GitBridgeException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GitBridgeException(String message) {
		super(message);
	}

	/** Constructor. */
	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public GitBridgeException(Throwable cause) {
		super(cause);
	}
}
