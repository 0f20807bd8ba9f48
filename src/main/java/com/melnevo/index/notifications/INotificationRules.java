package com.melnevo.index.notifications;

import java.util.List;

/**
 * The notification rules of a user, as stored in an index.
 *
 * @param <R>
 *            the type of the rules.
 */
public interface INotificationRules<R extends INotificationRule> {

	/** Returns the rules. */
	List<R> getRules();
}
