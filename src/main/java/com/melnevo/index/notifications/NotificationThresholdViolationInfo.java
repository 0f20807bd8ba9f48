package com.melnevo.index.notifications;

/**
 * The result of checking a notification rule against the metrics of a commit: whether the rule's threshold is
 * violated and, if it was checked, the metric, path, value and threshold involved (for the notification text).
 */
public class NotificationThresholdViolationInfo {

	/** Whether the threshold is violated. */
	private final boolean violated;

	/** The name of the checked metric, or <code>null</code> if nothing was checked. */
	private final String metricName;

	/** The uniform path at which the metric was checked, or <code>null</code> if nothing was checked. */
	private final String uniformPath;

	/** The kind of threshold that was checked, or <code>null</code> if nothing was checked. */
	private final ENotificationThresholdType thresholdType;

	/** The threshold value, or <code>null</code> if the threshold is only given by a color. */
	private final Double thresholdValue;

	/** The current value of the metric (e.g. a number or color frequencies) as text, or <code>null</code>. */
	private final String currentValue;

	/** Constructor. */
	public NotificationThresholdViolationInfo(boolean violated, String metricName, String uniformPath,
			ENotificationThresholdType thresholdType, Double thresholdValue, String currentValue) {
		this.violated = violated;
		this.metricName = metricName;
		this.uniformPath = uniformPath;
		this.thresholdType = thresholdType;
		this.thresholdValue = thresholdValue;
		this.currentValue = currentValue;
	}

	/** Creates the info for a rule that does not apply (e.g. to another project); it is never violated. */
	public static NotificationThresholdViolationInfo createNoMatchInfo() {
		return new NotificationThresholdViolationInfo(false, null, null, null, null, null);
	}

	/** Returns whether the threshold is violated. */
	public boolean isViolated() {
		return violated;
	}

	/** Returns the name of the checked metric, or <code>null</code> if nothing was checked. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the uniform path at which the metric was checked, or <code>null</code> if nothing was checked. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the kind of threshold that was checked, or <code>null</code> if nothing was checked. */
	public ENotificationThresholdType getThresholdType() {
		return thresholdType;
	}

	/** Returns the threshold value, or <code>null</code> if the threshold is only given by a color. */
	public Double getThresholdValue() {
		return thresholdValue;
	}

	/** Returns the current value of the metric as text, or <code>null</code>. */
	public String getCurrentValue() {
		return currentValue;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (metricName == null) {
			return "No match";
		}
		return "Metric '" + metricName + "' at '" + uniformPath + "' with value " + currentValue
				+ (violated ? " violates" : " does not violate") + " the " + thresholdType + " threshold"
				+ (thresholdValue == null ? "" : " " + thresholdValue);
	}
}
