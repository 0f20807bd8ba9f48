package com.melnevo.index.issues.cleanup;

import java.time.Instant;

/**
 * A cleanup strategy that never cleans up.
 */
public class NoOpCleanupStrategy implements IWorkItemCleanupStrategy {

	/** Cleanup is never due. */
	@Override
	public boolean isCleanupDue(Instant lastCleanup, Instant now) {
		return false;
	}
}
