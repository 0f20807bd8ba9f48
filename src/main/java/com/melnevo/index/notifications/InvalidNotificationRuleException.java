package com.melnevo.index.notifications;

/**
 * Thrown when a notification rule is not valid, e.g. because required values are missing.
 */
public class InvalidNotificationRuleException extends Exception {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The rule that is invalid. */
	private final transient INotificationRule rule;

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		this(rule, message, null);
	}

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message, Throwable cause) {
		super(message, cause);
		this.rule = rule;
	}

	/** Returns the rule that is invalid. */
	public INotificationRule getRule() {
		return rule;
	}
}
