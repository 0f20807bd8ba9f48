package org.solmerio.engine.index.run.performance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.core.core.IProfilingMonitor;

/**
 * Measures the time spent in named sections of a job and adds it to the job's
 * {@link PerformanceDetailEntry}. Thread-safe.
 */
public class SectionProfilingMonitor implements IProfilingMonitor {

	/** The start times of the running sections. */
	private final Map<String, Long> startTimes = new HashMap<>();

	/** The accumulated times of the sections. */
	private final Map<String, Long> sectionTimes = new LinkedHashMap<>();

	/** {@inheritDoc} */
	@Override
	public synchronized void startProfiling(String sectionName) {
		startTimes.put(sectionName, System.currentTimeMillis());
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void stopProfiling(String sectionName) {
		Long start = startTimes.remove(sectionName);
		if (start != null) {
			sectionTimes.merge(sectionName, System.currentTimeMillis() - start, Long::sum);
		}
	}

	/** Adds the accumulated section times to the entry. */
	public synchronized void appendToEntry(PerformanceDetailEntry entry) {
		for (Map.Entry<String, Long> section : sectionTimes.entrySet()) {
			entry.addSectionTime(section.getKey(), section.getValue());
		}
	}
}
