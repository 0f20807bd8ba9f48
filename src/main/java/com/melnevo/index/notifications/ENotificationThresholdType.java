package com.melnevo.index.notifications;

/**
 * The kind of threshold that a notification rule checks a metric against.
 */
public enum ENotificationThresholdType {

	/** A constant threshold value given in the rule. */
	VALUE,

	/** The yellow threshold of the metric assessment. */
	YELLOW,

	/** The red threshold of the metric assessment. */
	RED
}
