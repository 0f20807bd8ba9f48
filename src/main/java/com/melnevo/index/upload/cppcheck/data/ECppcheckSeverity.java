package com.melnevo.index.upload.cppcheck.data;

/**
 * The severities of findings reported by cppcheck, with the name of the analysis group their findings belong to.
 */
public enum ECppcheckSeverity {

	/** An error, e.g. undefined behavior. */
	ERROR("Error"),

	/** A warning about possibly wrong code. */
	WARNING("Warning"),

	/** A style issue. */
	STYLE("Style"),

	/** A performance issue. */
	PERFORMANCE("Performance"),

	/** A portability issue. */
	PORTABILITY("Portability"),

	/** An information message. */
	INFORMATION("Information"),

	/** A severity that is not known. */
	UNKNOWN("Unknown");

	/** The name of the analysis group of findings with this severity. */
	private final String analysisGroupName;

	/** Constructor. */
	ECppcheckSeverity(String analysisGroupName) {
		this.analysisGroupName = analysisGroupName;
	}

	/** Returns the name of the analysis group of findings with this severity. */
	public String getAnalysisGroupName() {
		return analysisGroupName;
	}
}
