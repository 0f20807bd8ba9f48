package com.melnevo.index.notifications;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Checks whether a metric of a project violates a threshold with the commit of a {@link NotificationContext}. A
 * threshold counts as violated only if it is violated at the commit but was not violated right before it, so that a
 * notification is sent once when the metric gets worse and not again for every later commit.
 * <p>
 * Numeric metric values are compared with the threshold directly. For assessment metrics, the number of entries of
 * the threshold's color is compared (red entries for {@link ENotificationThresholdType#RED} and
 * {@link ENotificationThresholdType#VALUE}, yellow entries for {@link ENotificationThresholdType#YELLOW}).
 */
public class NotificationThresholdViolationChecker {

	/** Separator between the yellow and the red bound in an assessment specification. */
	private static final String ASSESSMENT_SPECIFICATION_SEPARATOR = ",";

	/** The name of the metric. */
	private final String metricName;

	/** The uniform path at which the metric is checked ("" for the whole project). */
	private final String uniformPath;

	/** The context of the commit to check. */
	private final NotificationContext notificationContext;

	/** The options for evaluating the metric against a threshold configuration. */
	private final Set<EThresholdEvaluationOption> evaluationOptions;

	/** The user on whose behalf the rule is evaluated (determines the visible issues of issue metrics). */
	private final User currentUser;

	/**
	 * The bounds of a configured threshold as "yellow bound, red bound" (see
	 * {@link #setAssessmentSpecification(String)}), or <code>null</code>.
	 */
	private String assessmentSpecification;

	/** Constructor. */
	public NotificationThresholdViolationChecker(String metricName, String uniformPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions,
			User currentUser) {
		this.metricName = metricName;
		if (uniformPath == null) {
			this.uniformPath = "";
		} else {
			this.uniformPath = uniformPath;
		}
		this.notificationContext = notificationContext;
		this.evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);
		this.evaluationOptions.addAll(evaluationOptions);
		this.currentUser = currentUser;
	}

	/**
	 * Sets the bounds of a configured threshold as "yellow bound, red bound". If the red bound is larger than the
	 * yellow bound, larger values are worse, otherwise smaller values are worse.
	 */
	public void setAssessmentSpecification(String assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Checks the metric against a constant threshold. A <code>null</code> threshold means 0 (i.e. any entry of the
	 * color of a {@link ENotificationThresholdType#RED} or {@link ENotificationThresholdType#YELLOW} rule violates).
	 */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double threshold,
			ENotificationThresholdType type) throws StorageException {
		double thresholdValue = 0;
		if (threshold != null) {
			thresholdValue = threshold;
		}
		Object currentValue = readValue(notificationContext.getCommit());
		if (currentValue == null) {
			return new NotificationThresholdViolationInfo(false, metricName, uniformPath, type, threshold, null);
		}
		Object previousValue = readValue(getPreviousCommit());
		boolean violated = violatesConstantThreshold(currentValue, thresholdValue, type)
				&& (previousValue == null || !violatesConstantThreshold(previousValue, thresholdValue, type));
		return new NotificationThresholdViolationInfo(violated, metricName, uniformPath, type, threshold,
				formatValue(currentValue));
	}

	/**
	 * Checks the metric against the bounds of a threshold of a threshold configuration (set with
	 * {@link #setAssessmentSpecification(String)}): a {@link ENotificationThresholdType#RED} rule is violated if the
	 * metric gets red, a {@link ENotificationThresholdType#YELLOW} rule if it gets yellow or red.
	 *
	 * @throws MetricThresholdConfigurationException
	 *             if the threshold has no valid bounds
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(String configurationName,
			String thresholdDisplayName, String groupName, ENotificationThresholdType type)
			throws StorageException, MetricThresholdConfigurationException {
		double[] bounds = parseAssessmentSpecification(configurationName, thresholdDisplayName, groupName);
		Object currentValue = readValue(notificationContext.getCommit());
		if (currentValue == null) {
			return new NotificationThresholdViolationInfo(false, metricName, uniformPath, type, null, null);
		}
		Object previousValue = readValue(getPreviousCommit());
		boolean violated = violatesColor(assess(currentValue, bounds), type)
				&& (previousValue == null || !violatesColor(assess(previousValue, bounds), type));
		return new NotificationThresholdViolationInfo(violated, metricName, uniformPath, type, null,
				formatValue(currentValue));
	}

	/** Returns whether the value violates the constant threshold of the given type. */
	private static boolean violatesConstantThreshold(Object value, double threshold, ENotificationThresholdType type) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue() > threshold;
		}
		if (value instanceof Assessment) {
			ETrafficLightColor color = ETrafficLightColor.RED;
			if (type == ENotificationThresholdType.YELLOW) {
				color = ETrafficLightColor.YELLOW;
			}
			return ((Assessment) value).getColorFrequency(color) > threshold;
		}
		return false;
	}

	/** Returns whether the color violates a rule of the given type. */
	private static boolean violatesColor(ETrafficLightColor color, ENotificationThresholdType type) {
		if (type == ENotificationThresholdType.YELLOW) {
			return color == ETrafficLightColor.YELLOW || color == ETrafficLightColor.RED;
		}
		return color == ETrafficLightColor.RED;
	}

	/** Returns the color of the value with respect to the given yellow and red bound. */
	private ETrafficLightColor assess(Object value, double[] bounds) {
		double number;
		if (value instanceof Number) {
			number = ((Number) value).doubleValue();
		} else if (value instanceof Assessment) {
			Assessment assessment = (Assessment) value;
			if (evaluationOptions.contains(EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)
					&& assessment.getColorFrequency(ETrafficLightColor.RED) > 0) {
				return ETrafficLightColor.RED;
			}
			number = assessment.getColorFrequency(ETrafficLightColor.RED);
		} else {
			return ETrafficLightColor.UNKNOWN;
		}

		double yellowBound = bounds[0];
		double redBound = bounds[1];
		if (redBound >= yellowBound) {
			if (number > redBound) {
				return ETrafficLightColor.RED;
			}
			if (number > yellowBound) {
				return ETrafficLightColor.YELLOW;
			}
			return ETrafficLightColor.GREEN;
		}
		if (number < redBound) {
			return ETrafficLightColor.RED;
		}
		if (number < yellowBound) {
			return ETrafficLightColor.YELLOW;
		}
		return ETrafficLightColor.GREEN;
	}

	/** Parses the assessment specification into the yellow and the red bound. */
	private double[] parseAssessmentSpecification(String configurationName, String thresholdDisplayName,
			String groupName) throws MetricThresholdConfigurationException {
		String location = "threshold '" + thresholdDisplayName + "' in group '" + groupName
				+ "' of the threshold configuration '" + configurationName + "'";
		if (assessmentSpecification == null) {
			throw new MetricThresholdConfigurationException("The " + location + " has no bounds.");
		}
		String[] parts = assessmentSpecification.split(ASSESSMENT_SPECIFICATION_SEPARATOR);
		if (parts.length != 2) {
			throw new MetricThresholdConfigurationException("The bounds '" + assessmentSpecification + "' of the "
					+ location + " must have the format '<yellow bound>, <red bound>'.");
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			throw new MetricThresholdConfigurationException(
					"The bounds '" + assessmentSpecification + "' of the " + location + " are not numbers.");
		}
	}

	/** Returns the commit right before the commit of the context (on the same branch). */
	private CommitDescriptor getPreviousCommit() {
		CommitDescriptor commit = notificationContext.getCommit();
		return new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() - 1);
	}

	/** Reads the value of the metric at the path and commit, or <code>null</code> if there is none. */
	private Object readValue(CommitDescriptor commit) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = notificationContext.getProjectStorageSystem();
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath, projectStorageSystem,
				HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp()));
		int position = schema.getValuePosition(metricName);
		if (position < 0) {
			return null;
		}

		MetricDirectoryEntry entry;
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			try {
				entry = IssueMetricQueryUtils.getIssueMetricEntry(uniformPath, commit.getTimestamp(),
						projectStorageSystem, notificationContext.getGlobalStorageSystem(), currentUser);
			} catch (BadRequestException e) {
				throw new StorageException("Could not read issue metric " + metricName + ": " + e.getMessage(), e);
			}
		} else {
			MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
					projectStorageSystem,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			entry = index.getValue(uniformPath);
		}
		if (entry == null) {
			return null;
		}
		return entry.getValue(position);
	}

	/** Formats the value for the notification. */
	private static String formatValue(Object value) {
		if (value instanceof Assessment) {
			return ((Assessment) value).toFormattedColors();
		}
		return String.valueOf(value);
	}
}
