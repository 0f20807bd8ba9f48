package org.solmerio.engine.core.core;

/**
 * Measures the time spent in named sections of an execution. A section is started and stopped with
 * the same name; sections may be entered several times.
 */
public interface IProfilingMonitor {

	/** Starts measuring the section with the given name. */
	void startProfiling(String sectionName);

	/** Stops measuring the section with the given name. */
	void stopProfiling(String sectionName);
}
