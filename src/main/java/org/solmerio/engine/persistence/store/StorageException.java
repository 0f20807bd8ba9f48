package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Checked exception thrown when reading from or writing to a store or storage system fails.
 */
public class StorageException extends SolmeRioException {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor with a message and the exception that caused this one. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor wrapping the exception that caused this one; its message is used. */
	public StorageException(Throwable cause) {
		super(cause);
	}
}
