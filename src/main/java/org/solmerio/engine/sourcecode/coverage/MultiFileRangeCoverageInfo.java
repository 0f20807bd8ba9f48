package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.math.Range;

/** The covered lines of several files, e.g. the coverage of one test. */
public class MultiFileRangeCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The covered lines (1-based) per uniform path. */
	private final Map<String, NavigableSet<Integer>> coveredLinesByPath = new TreeMap<>();

	/** Adds the given covered lines of the given file. */
	public void addLineCoverage(String uniformPath, IntList coveredLines) {
		NavigableSet<Integer> lines = getOrCreateLines(uniformPath);
		for (int i = 0; i < coveredLines.size(); i++) {
			lines.add(coveredLines.get(i));
		}
	}

	/** Adds the given covered line ranges (inclusive bounds) of the given file. */
	public void addLineCoverage(String uniformPath, Set<Range> coveredRanges) {
		NavigableSet<Integer> lines = getOrCreateLines(uniformPath);
		for (Range range : coveredRanges) {
			for (int line = (int) range.getLower(); line <= (int) range.getUpper(); line++) {
				lines.add(line);
			}
		}
	}

	/** Returns the set of covered lines of the given file, creating it if needed. */
	private NavigableSet<Integer> getOrCreateLines(String uniformPath) {
		return coveredLinesByPath.computeIfAbsent(uniformPath, path -> new TreeSet<>());
	}

	/** Returns the covered files. */
	public Set<String> getUniformPaths() {
		return Collections.unmodifiableSet(coveredLinesByPath.keySet());
	}

	/** Returns the covered lines of the given file (empty if the file is not covered). */
	public NavigableSet<Integer> getCoveredLines(String uniformPath) {
		NavigableSet<Integer> lines = coveredLinesByPath.get(uniformPath);
		if (lines == null) {
			return Collections.emptyNavigableSet();
		}
		return Collections.unmodifiableNavigableSet(lines);
	}

	/** Returns whether no coverage is recorded. */
	public boolean isEmpty() {
		return coveredLinesByPath.isEmpty();
	}
}
