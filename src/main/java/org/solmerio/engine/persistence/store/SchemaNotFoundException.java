package org.solmerio.engine.persistence.store;

/**
 * Thrown when a storage system is opened whose index schema was never saved, e.g. for a project
 * that does not exist.
 */
public class SchemaNotFoundException extends StorageException {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor with a message. */
	public SchemaNotFoundException(String message) {
		super(message);
	}

	/** Constructor with a message and the exception that caused this one. */
	public SchemaNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
