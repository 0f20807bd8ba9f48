package org.solmerio.engine.service.user;

import java.util.List;

/** Computes statistics on the activity of users from their last activity times. */
public class UserLastActivityService {

	/**
	 * Returns the number of users whose last activity lies within the given
	 * duration (in milliseconds) before now.
	 */
	public static int calculateActiveUsers(long durationMillis, List<Long> lastActivityTimestamps) {
		long threshold = System.currentTimeMillis() - durationMillis;
		int count = 0;
		for (Long timestamp : lastActivityTimestamps) {
			if (timestamp != null && timestamp >= threshold) {
				count++;
			}
		}
		return count;
	}
}
