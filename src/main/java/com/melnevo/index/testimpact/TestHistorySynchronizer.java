package com.melnevo.index.testimpact;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/** Synchronization of the test history; holds the log marker shared by the test synchronization steps. */
public final class TestHistorySynchronizer {

	/**
	 * Marks the trace log messages of the test synchronization steps (test executions, implementations and links),
	 * so that they can be enabled together.
	 */
	public static final Marker TEST_SYNCHRONIZATION_LOG_MARKER = MarkerManager.getMarker("TS33927");

	/** No instances. */
	private TestHistorySynchronizer() {
	}
}
