package com.melnevo.index.report.parser;

/**
 * Thrown when an external analysis report cannot be parsed.
 */
public class ReportParserException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ReportParserException(Throwable cause) {
		super(cause);
	}
}
