package org.solmerio.engine.service.handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserLastActivityIndex;

/**
 * Records the load caused by services: the number of service calls per minute,
 * which is written to the {@link ServiceLoadIndex} when a minute has passed.
 */
public class ServiceLoadRecorder {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The length of a recording interval in milliseconds. */
	private static final long INTERVAL_MILLIS = 60_000;

	/** The index the call counts are written to. */
	private final ServiceLoadIndex loadIndex;

	/** The start of the current interval. */
	private long currentIntervalStart = -1;

	/** The number of calls in the current interval. */
	private long currentIntervalCalls = 0;

	/** Constructor. */
	public ServiceLoadRecorder(ServiceLoadIndex loadIndex, UserLastActivityIndex lastActivityIndex,
			ProjectUserActivityIndex projectActivityIndex, ProjectIndex projectIndex) {
		this.loadIndex = loadIndex;
	}

	/**
	 * Counts a service call. When the call falls into a new interval, the count
	 * of the previous interval is stored.
	 */
	public synchronized void incServiceCalls() {
		long intervalStart = System.currentTimeMillis() / INTERVAL_MILLIS * INTERVAL_MILLIS;
		if (intervalStart != currentIntervalStart) {
			storeCurrentInterval();
			currentIntervalStart = intervalStart;
			currentIntervalCalls = 0;
		}
		currentIntervalCalls++;
	}

	/** Writes the count of the current interval to the index (if there is one). */
	private void storeCurrentInterval() {
		if (currentIntervalStart < 0) {
			return;
		}
		try {
			loadIndex.setValue(Long.toString(currentIntervalStart), currentIntervalCalls);
		} catch (StorageException e) {
			LOGGER.error("Could not store the service load: " + e.getMessage(), e);
		}
	}
}
