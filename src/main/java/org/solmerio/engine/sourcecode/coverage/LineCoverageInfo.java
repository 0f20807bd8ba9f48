package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The line coverage of one file: for each coverable line how it is covered. If the same line is reported several
 * times, the best coverage counts.
 */
@ExportToJavaScript
public class LineCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The point in time (epoch milliseconds) the coverage was recorded. */
	private long timestamp;

	/** The coverage per line (1-based). */
	private final TreeMap<Integer, ELineCoverage> coverageByLine = new TreeMap<>();

	/** Constructor for coverage without a known timestamp. */
	public LineCoverageInfo() {
		this(0);
	}

	/** Constructor. */
	public LineCoverageInfo(long timestamp) {
		this.timestamp = timestamp;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #timestamp */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Records the coverage of the given line. A better coverage recorded before is kept. */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		coverageByLine.merge(line, coverage, ELineCoverage::max);
	}

	/** Records the same coverage for all given lines. */
	public void addLineCoverage(IntStream lines, ELineCoverage coverage) {
		lines.forEach(line -> addLineCoverage(line, coverage));
	}

	/** Returns the coverage of the given line, or <code>null</code> if the line is not coverable. */
	public ELineCoverage getLineCoverage(int line) {
		return coverageByLine.get(line);
	}

	/** Returns the lines with the given coverage, ascending. */
	public NavigableSet<Integer> getLines(ELineCoverage coverage) {
		NavigableSet<Integer> lines = new TreeSet<>();
		for (Map.Entry<Integer, ELineCoverage> entry : coverageByLine.entrySet()) {
			if (entry.getValue() == coverage) {
				lines.add(entry.getKey());
			}
		}
		return lines;
	}

	/** Returns the fully covered lines. */
	public NavigableSet<Integer> getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED);
	}

	/** Returns the partially covered lines. */
	public NavigableSet<Integer> getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED);
	}

	/** Returns the coverable lines that are not covered. */
	public NavigableSet<Integer> getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED);
	}

	/** Returns whether no line coverage is recorded. */
	public boolean isEmpty() {
		return coverageByLine.isEmpty();
	}

	/** Adds the coverage of the given info to this one. The newer timestamp is kept. */
	public void merge(LineCoverageInfo other) {
		other.coverageByLine.forEach(this::addLineCoverage);
		timestamp = Math.max(timestamp, other.timestamp);
	}
}
