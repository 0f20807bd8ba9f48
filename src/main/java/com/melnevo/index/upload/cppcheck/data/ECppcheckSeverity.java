package com.melnevo.index.upload.cppcheck.data;

/**
 * The severities of findings reported by cppcheck.
 */
public enum ECppcheckSeverity {

	/** An error, e.g. undefined behavior. */
	ERROR,

	/** A warning about possibly wrong code. */
	WARNING,

	/** A style issue. */
	STYLE,

	/** A performance issue. */
	PERFORMANCE,

	/** A portability issue. */
	PORTABILITY,

	/** An information message. */
	INFORMATION,

	/** A severity that is not known. */
	UNKNOWN
}
