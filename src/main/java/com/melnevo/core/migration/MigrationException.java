package com.melnevo.core.migration;

/** Thrown if data stored in an older format could not be migrated to the current one. */
public class MigrationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor. */
	public MigrationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
