package org.solmerio.engine.index.shared;

/** Exception raised when accessing a repository (version control system, issue tracker, etc.) fails. */
public class RepositoryException extends Exception {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Creates an exception with the given message. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Creates an exception with the given message and cause. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates an exception with the given cause. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
