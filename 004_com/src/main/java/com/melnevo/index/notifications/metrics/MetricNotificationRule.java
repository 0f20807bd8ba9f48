package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.User;

/**
 * Rule working with metrics defined via a metric name, a threshold value and a
 * path within the project.
 */
public class MetricNotificationRule implements INotificationRule, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Name of the rule. */
	private final String ruleName;

	/** Name of the project for which the rule should be applied. */
	private final String projectName;

	/** Name of the metric for which the rule should be applied. */
	private final String metricName;

	/**
	 * Threshold value. This could be a basic value or a pair of values matching
	 * the threshold definition of metric assessment.
	 */
	private final String thresholdValue;

	/**
	 * Uniform path within the project on which the notification rule should be
	 * applied or <code>null</code>.
	 */
	@Nullable
	private final String uniformPath;

	/** The current user. */
	private final User currentUser;

	/** Constructor. */
	protected MetricNotificationRule(String ruleName, String projectName, String metricName, String thresholdValue,
			String path, User currentUser) {
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
		this.uniformPath = path;
		this.currentUser = currentUser;
	}

	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// The metric schema is resolved for this rule's path, so the same metric name can exist on
		// one path and be missing on another.
		MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				notificationContext.getProjectStorageSystem());
		int entryValuePosition = schema.getValuePosition(metricName);
		// A negative position means the schema has no such metric at this path, which makes the
		// rule unusable rather than merely unmatched.
		if (entryValuePosition < 0) {
			throw new InvalidNotificationRuleException(this,
					"Could not find the metric '" + metricName + "' on the path '" + uniformPath + "'.");
		}

		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(entryValuePosition);
		EMetricValueType valueType = schemaEntry.getValueType();
		// The metric's value type decides how thresholdValue is read: one number for numeric
		// metrics, a comma-separated pair for assessments.
		if (valueType == EMetricValueType.ASSESSMENT) {
			return matchesAssessment(notificationContext);
		} else if (valueType == EMetricValueType.NUMERIC) {
			return matchesNumeric(notificationContext);
		} else {
			throw new InvalidNotificationRuleException(this, "Rule contains unsupported value type: '" + valueType + "'.");
		}
	}

	/**
	 * Determines whether a numeric metric matches the metric notification rule.
	 */
	private NotificationThresholdViolationInfo matchesNumeric(NotificationContext notificationContext)
			throws StorageException {
		NotificationThresholdViolationChecker valueChecker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);
		return valueChecker.doesViolateConstantThreshold(getThresholdAsDouble(), ENotificationThresholdType.VALUE);
	}

	/**
	 * Determines whether an assessment metric matches the metric notification
	 * rule.
	 */
	private NotificationThresholdViolationInfo matchesAssessment(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(metricName, uniformPath,
				notificationContext, new HashSet<>(), currentUser);

		// Red is checked first and returned as soon as it is violated, so a red violation always
		// wins over yellow. Otherwise the yellow result is returned whether or not it is violated.
		NotificationThresholdViolationInfo redInfo = checker
				.doesViolateConstantThreshold(extractRedThreshold(), ENotificationThresholdType.RED);
		if (redInfo.isViolated()) {
			return redInfo;
		}
		return checker.doesViolateConstantThreshold(extractYellowThreshold(), ENotificationThresholdType.YELLOW);
	}

	/**
	 * Returns the current threshold value parsed as a double.
	 */
	private Double getThresholdAsDouble() {
		// Surrounding blanks are ignored, so " 42 " gives 42.0. Text that is not a single number,
		// such as "3, 5", makes parseDouble throw an unchecked NumberFormatException, not
		// InvalidNotificationRuleException.
		return Double.parseDouble(thresholdValue.trim());
	}

	/**
	 * Extracts the red threshold value.
	 */
	private Double extractRedThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.RED);
	}

	/**
	 * Extracts the yellow threshold value.
	 */
	private Double extractYellowThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.YELLOW);
	}

	/** Extracts the specific threshold according to the given threshold type. */
	private double extractThresholdValue(ENotificationThresholdType thresholdType)
			throws InvalidNotificationRuleException {
		// Example: "10, 20" splits into "10" and " 20". Parts after the second are ignored, so
		// "1,2,3" behaves like "1,2".
		String[] splitThreshold = thresholdValue.split(",");
		// Trailing empty parts are dropped by split, so "5," has only one part and is rejected
		// here. ",5" passes this check, but parsing its empty first part then throws
		// NumberFormatException.
		if (splitThreshold.length < 2) {
			throw new InvalidNotificationRuleException(this, "Threshold value '" + thresholdValue
					+ "' does not have the desired format: (<yellow threshold>, <red threshold>)");
		}
		switch (thresholdType) {
		// The first part is read as the yellow threshold and the second as the red one, so "10,
		// 20" gives yellow 10.0 and red 20.0.
		case RED:
			return Double.parseDouble(splitThreshold[1].trim());
		case YELLOW:
			return Double.parseDouble(splitThreshold[0].trim());
		// Only RED and YELLOW carry a value in the pair; VALUE and any other type are rejected.
		default:
			throw new InvalidNotificationRuleException(this, "Threshold type '" + thresholdType + "' is not supported.");
		}
	}

	/** Returns the path within the project this rule applies to, may be null. */
	@Nullable
	public String getPath() {
		return uniformPath;
	}

	/** Returns the name of the project this rule belongs to. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		return metricName;
	}

	/**
	 * Returns the threshold value.
	 */
	public String getThresholdValue() {
		return thresholdValue;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}
}
