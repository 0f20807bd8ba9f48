package com.melnevo.index.gitbridge.abap;

/**
 * Thrown when coverage data that belongs to an ABAP export is older than the sources it refers to.
 */
public class OutdatedCoverageException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OutdatedCoverageException(String message) {
		super(message);
	}
}
