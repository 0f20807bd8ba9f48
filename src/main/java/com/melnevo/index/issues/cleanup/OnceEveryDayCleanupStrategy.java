package com.melnevo.index.issues.cleanup;

import java.time.Duration;
import java.time.Instant;

/**
 * A cleanup strategy that cleans up at most once a day.
 */
public class OnceEveryDayCleanupStrategy implements IWorkItemCleanupStrategy {

	/** The minimum time between two cleanups. */
	private static final Duration CLEANUP_INTERVAL = Duration.ofDays(1);

	/** Cleanup is due if there was none yet or the last one is at least a day ago. */
	@Override
	public boolean isCleanupDue(Instant lastCleanup, Instant now) {
		return lastCleanup == null || !now.isBefore(lastCleanup.plus(CLEANUP_INTERVAL));
	}
}
