package com.melnevo.index.report.coverage.testwise_coverage;

import java.util.List;

/**
 * A class holding all necessary information about the coverage of a path.
 * <p>
 * Instances of this class can be deserialized from json using {@link Gson}.
 */
public class PathCoverage {

	/** A source code path. */
	public final String path;

	/** A list of {@link FileCoverage} instances of all files that the coverage is available for in the current path. */
	public final List<FileCoverage> files;

	/**
	 * Both values are kept as given; the parser joins path with each file name here to form the
	 * source file path.
	 */
	public PathCoverage(String path, List<FileCoverage> files) {
		this.path = path;
		this.files = files;
	}

}
