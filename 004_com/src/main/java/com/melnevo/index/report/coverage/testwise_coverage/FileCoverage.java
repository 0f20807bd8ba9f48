package com.melnevo.index.report.coverage.testwise_coverage;

/**
 * A class holding all necessary information about the coverage of a single file.
 * <p>
 * Instances of this class can be deserialized from json using {@link Gson}.
 */
public class FileCoverage {

	/** The file path relative to the source root of the current path. */
	public final String fileName;

	/** The lines covered in the file, formatted as described in {@link TestwiseCoverageReportParser#parseLineNumbers(String)}. */
	public final String coveredLines;

	/**
	 * Both values are kept as given; coveredLines stays unparsed text until the parser splits it
	 * into line ranges.
	 */
	public FileCoverage(String fileName, String coveredLines) {
		this.fileName = fileName;
		this.coveredLines = coveredLines;
	}

}
