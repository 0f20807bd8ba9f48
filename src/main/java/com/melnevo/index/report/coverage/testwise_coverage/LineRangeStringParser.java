package com.melnevo.index.report.coverage.testwise_coverage;

import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the covered lines of a testwise coverage report, a comma-separated sequence of 1-based inclusive line
 * ranges of the form {@code xxx-yyy,zzz,...}, into the list of single line numbers.
 */
public class LineRangeStringParser {

	/**
	 * Returns all line numbers of the given ranges, in the order given (e.g. {@code "5,7-9"} yields 5, 7, 8, 9). An
	 * empty or {@code null} string yields an empty list.
	 *
	 * @throws IllegalArgumentException if a range is not a number or two numbers joined by '-'.
	 */
	public IntList parse(String lineRanges) {
		IntList lines = new IntList();
		if (StringUtils.isEmpty(lineRanges)) {
			return lines;
		}
		for (String range : lineRanges.split(",")) {
			String trimmedRange = range.trim();
			if (trimmedRange.isEmpty()) {
				continue;
			}
			String[] bounds = trimmedRange.split("-");
			if (bounds.length < 1 || bounds.length > 2) {
				throw new IllegalArgumentException(
						"Line number pattern " + trimmedRange + " is invalid in: " + lineRanges);
			}
			int start = parseLine(bounds[0], lineRanges);
			int end = start;
			if (bounds.length == 2) {
				end = parseLine(bounds[1], lineRanges);
			}
			for (int line = start; line <= end; line++) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** Parses one line number of the given ranges text. */
	private static int parseLine(String line, String lineRanges) {
		try {
			return Integer.parseInt(line.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid line number " + line + " in: " + lineRanges, e);
		}
	}
}
