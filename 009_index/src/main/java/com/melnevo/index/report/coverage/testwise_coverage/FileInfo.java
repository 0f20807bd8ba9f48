package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class FileInfo {

	private static final String PATH_PROPERTY = "path";

	private static final String COVERABLE_LINES_PROPERTY = "coverableLines";

	/**
	 * The way the path of the file is written in the test-wise coverage report.
	 */
	@JsonProperty(PATH_PROPERTY)
	public final String path;

	/**
	 * The lines that are coverable for the file represented as ranges (separated by commas).
	 * Example: "1,3,5-9".
	 */
	@JsonProperty(COVERABLE_LINES_PROPERTY)
	@Nullable
	public final String coverableLines;

	/**
	 * Creator used by Jackson. A missing coverableLines arrives as null.
	 */
	@JsonCreator
	public FileInfo(@JsonProperty(PATH_PROPERTY) String path,
					@JsonProperty(COVERABLE_LINES_PROPERTY) @Nullable String coverableLines) {
		this.path = path;
		this.coverableLines = coverableLines;
	}
}
