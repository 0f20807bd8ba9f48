package org.solmerio.engine.index.run.scheduling;

/**
 * Decides which commits are close enough in time to be analyzed together: commits of a branch that
 * follow a commit within the merge window are merged into one analysis step.
 */
public class CommitDescriptorMerger {

	/** The length of the merge window in milliseconds. */
	public static final long MERGE_WINDOW_MILLIS = 1000;

	/** Returns whether a commit the given number of milliseconds after another lies in its merge window. */
	public static boolean isInMergeWindow(long timestampOffset) {
		return timestampOffset >= 0 && timestampOffset < MERGE_WINDOW_MILLIS;
	}
}
