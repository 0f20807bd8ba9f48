package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The probe coverage of one file: for each probe (an instrumentation point, identified by the line it is in)
 * whether it was executed.
 */
@ExportToJavaScript
public class ProbeCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The point in time (epoch milliseconds) the coverage was recorded. */
	private final long timestamp;

	/** Per line, the number of probes and the number of executed probes. */
	private final TreeMap<Integer, int[]> probesByLine = new TreeMap<>();

	/** Constructor. */
	public ProbeCoverageInfo(long timestamp) {
		this.timestamp = timestamp;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** Records a probe in the given line and whether it was executed. */
	public void addProbe(int line, boolean executed) {
		int[] counts = probesByLine.computeIfAbsent(line, key -> new int[2]);
		counts[0]++;
		if (executed) {
			counts[1]++;
		}
	}

	/** Returns the line coverage derived from the probes. */
	public LineCoverageInfo toLineCoverageInfo() {
		LineCoverageInfo result = new LineCoverageInfo(timestamp);
		for (Map.Entry<Integer, int[]> entry : probesByLine.entrySet()) {
			int probes = entry.getValue()[0];
			int executed = entry.getValue()[1];
			ELineCoverage coverage = ELineCoverage.PARTIALLY_COVERED;
			if (executed == 0) {
				coverage = ELineCoverage.NOT_COVERED;
			} else if (executed == probes) {
				coverage = ELineCoverage.FULLY_COVERED;
			}
			result.addLineCoverage(entry.getKey(), coverage);
		}
		return result;
	}

	/** Returns the lines that contain probes, each with the number of probes. */
	public Map<Integer, Integer> getProbeCountByLine() {
		Map<Integer, Integer> result = new TreeMap<>();
		probesByLine.forEach((line, counts) -> result.put(line, counts[0]));
		return Collections.unmodifiableMap(result);
	}
}
