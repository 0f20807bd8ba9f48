package com.melnevo.index.issues.cleanup;

import java.time.Instant;

/**
 * Decides when work items that no longer exist in the external tool are removed from the index (a full comparison
 * with the external tool, which is expensive).
 */
public interface IWorkItemCleanupStrategy {

	/**
	 * Returns whether a cleanup is due at the given time, given the time of the last cleanup ({@code null} if there
	 * was none).
	 */
	boolean isCleanupDue(Instant lastCleanup, Instant now);
}
