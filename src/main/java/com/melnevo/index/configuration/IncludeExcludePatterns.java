package com.melnevo.index.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * Default include and exclude patterns for the files of a project: included and excluded file patterns, patterns of
 * file content that excludes a file, text filter patterns, the report formats of report files and the pattern that
 * extracts the partition from the path of a report. The append methods return this object for chaining.
 */
public class IncludeExcludePatterns {

	/** Patterns of files to include. */
	private final List<String> includedFilePatterns = new ArrayList<>();

	/** Patterns of files to exclude. */
	private final List<String> excludedFilePatterns = new ArrayList<>();

	/** Patterns of file content that excludes a file. */
	private final List<String> excludedContentPatterns = new ArrayList<>();

	/** Patterns of text that is filtered from files before analysis. */
	private final List<String> textFilterPatterns = new ArrayList<>();

	/** The report format of report files, by file pattern. */
	private final Map<String, EReportFormat> reportMappings = new LinkedHashMap<>();

	/** The pattern that extracts the partition from the path of a report, may be {@code null}. */
	private String partitionPattern;

	/** Appends patterns of files to include. */
	public IncludeExcludePatterns appendIncludedFilePatterns(String[] patterns) {
		appendNew(includedFilePatterns, patterns);
		return this;
	}

	/** Appends patterns of files to exclude. */
	public IncludeExcludePatterns appendExcludedFilePatterns(String[] patterns) {
		appendNew(excludedFilePatterns, patterns);
		return this;
	}

	/** Appends patterns of file content that excludes a file. */
	public IncludeExcludePatterns appendExcludedContentPatterns(String[] patterns) {
		appendNew(excludedContentPatterns, patterns);
		return this;
	}

	/** Appends patterns of text that is filtered from files. */
	public IncludeExcludePatterns appendTextFilterPatterns(String[] patterns) {
		appendNew(textFilterPatterns, patterns);
		return this;
	}

	/** Sets the report format of the files matching the given pattern. */
	public IncludeExcludePatterns appendReportMapping(String filePattern, EReportFormat reportFormat) {
		reportMappings.put(filePattern, reportFormat);
		return this;
	}

	/** Sets the pattern that extracts the partition from the path of a report. */
	public IncludeExcludePatterns withPartitionPattern(String partitionPattern) {
		this.partitionPattern = partitionPattern;
		return this;
	}

	/**
	 * Adds the patterns of the given object to this one, leaving out patterns already present. The partition pattern
	 * of the other object is used if this one has none. {@code null} is ignored.
	 */
	public void merge(IncludeExcludePatterns other) {
		if (other == null) {
			return;
		}
		appendNew(includedFilePatterns, other.includedFilePatterns.toArray(new String[0]));
		appendNew(excludedFilePatterns, other.excludedFilePatterns.toArray(new String[0]));
		appendNew(excludedContentPatterns, other.excludedContentPatterns.toArray(new String[0]));
		appendNew(textFilterPatterns, other.textFilterPatterns.toArray(new String[0]));
		other.reportMappings.forEach(reportMappings::putIfAbsent);
		if (partitionPattern == null) {
			partitionPattern = other.partitionPattern;
		}
	}

	/** Appends the given patterns to the given list, leaving out those already contained. */
	private static void appendNew(List<String> list, String[] patterns) {
		for (String pattern : Arrays.asList(patterns)) {
			if (!list.contains(pattern)) {
				list.add(pattern);
			}
		}
	}
}
