package com.melnevo.index.notifications;

/**
 * A rule that defines when users are notified, e.g. about a metric that violates a threshold.
 */
public interface INotificationRule {

	/** Returns the name of the rule. */
	String getRuleName();
}
