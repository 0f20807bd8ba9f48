package org.solmerio.engine.service.handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserLastActivityIndex;

/**
 * Records the load caused by services: the number of service calls per minute,
 * which is written to the {@link ServiceLoadIndex} when a minute has passed, and
 * the activity and user agents of the signed-in users.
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

	/** The time of the last activity of each user. */
	private final UserLastActivityIndex lastActivityIndex;

	/** The time of the last activity of each user in each project. */
	private final ProjectUserActivityIndex projectActivityIndex;

	/** The projects, which resolve the aliases. */
	private final ProjectIndex projectIndex;

	/** How often each user agent has been seen. */
	private final UserAgentsIndex userAgentsIndex;

	/** Constructor. */
	public ServiceLoadRecorder(ServiceLoadIndex loadIndex, UserLastActivityIndex lastActivityIndex,
			ProjectUserActivityIndex projectActivityIndex, ProjectIndex projectIndex, UserAgentsIndex userAgentsIndex) {
		this.loadIndex = loadIndex;
		this.lastActivityIndex = lastActivityIndex;
		this.projectActivityIndex = projectActivityIndex;
		this.projectIndex = projectIndex;
		this.userAgentsIndex = userAgentsIndex;
	}

	/**
	 * Records a request of the signed-in user now: as the user's last activity, as the user's last activity in the
	 * project (id or alias) if the request is in an existing one, and counts the request's user agent if it names one.
	 */
	public void recordUserActivity(String username, String projectOrAlias, String userAgent) {
		long now = System.currentTimeMillis();
		try {
			lastActivityIndex.setValue(username, now);
			String project = projectIndex.resolveAlias(projectOrAlias);
			if (project != null && projectIndex.getProjectWithoutAliasResolution(project) != null) {
				projectActivityIndex.setValue(project + "#" + username, now);
			}
			if (userAgent != null) {
				userAgentsIndex.setOrMergeValue(userAgent, 1L, Long::sum);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not record the activity of " + username + ": " + e.getMessage(), e);
		}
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
