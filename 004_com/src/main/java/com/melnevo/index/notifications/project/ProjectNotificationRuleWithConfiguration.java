/*
 * Checks a project rule against a named, stored threshold configuration rather than a fixed
 * number. The inherited matches method first filters by project and then calls the overridden
 * doesViolateThreshold. That method loads the configuration from the global index and finds the
 * threshold by group and metric display name. It then builds a checker from that threshold's
 * metric name, sub path, evaluation options and assessment specification, and runs a
 * time-dependent check. checkValidity adds the configuration and group names to the parent's
 * checks.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link ProjectNotificationRule} that refers to a pre-defined threshold
 * configuration by name.
 */
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * The name of the configuration of this rule.
	 * 
	 * @see MetricThresholdConfiguration
	 */
	private final String thresholdConfigurationName;

	/**
	 * The name of the group containing the threshold for this rule.
	 */
	private final String groupName;

	/** Constructor. */
	protected ProjectNotificationRuleWithConfiguration(String ruleName, Set<String> projectNames,
			String configurationName, String groupName, String metricDisplayName, ENotificationThresholdType type,
			Double thresholdValue, List<String> recipientUsers, List<String> recipientGroups, User currentUser) {
		// The parent constructor takes the threshold value before the type, while this constructor
		// takes the type first, so the arguments are swapped here on purpose.
		super(ruleName, projectNames, metricDisplayName, thresholdValue, type, recipientUsers, recipientGroups,
				currentUser);

		this.thresholdConfigurationName = configurationName;
		this.groupName = groupName;
	}

	@Override
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		MetricThresholdConfiguration configuration = retrieveMetricThresholdConfiguration(notificationContext);

		MetricThreshold threshold;
		try {
			// An empty result for this group and metric pair becomes an
			// InvalidNotificationRuleException that names both, so a rule pointing at a missing
			// entry fails with a clear message.
			threshold = configuration.findThreshold(groupName, getMetricDisplayName()).orElseThrow(
					() -> new InvalidNotificationRuleException(this, "The configuration group '" + groupName
							+ "' does not contain the metric '" + getMetricDisplayName() + "'."));
			String metricName = threshold.getMetricName();
			String subPath = threshold.getSubPath();
			// A null sub path becomes an empty string, the same value the parent passes for a
			// project-wide check. The overridable factory method is used instead of direct
			// construction.
			NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(metricName,
					StringUtils.emptyIfNull(subPath), notificationContext, threshold.getEvaluationOptions(), currentUser);
			// The threshold's assessment specification is handed to the checker before the check
			// below is called.
			checker.setAssessmentSpecification(threshold.getAssessmentSpecification());
			// The rule's own type from the parent picks which threshold of the configured entry is
			// checked against the current time.
			return checker.doesViolateTimeDependentThreshold(configuration.getName(), threshold.getDisplayName(),
					groupName, getType());
		} catch (MetricThresholdConfigurationException e) {
			// Wrapping the configuration error lets this override drop
			// MetricThresholdConfigurationException from the throws clause that the parent method
			// declares.
			throw new InvalidNotificationRuleException(this, "Rule contains invalid threshold configuration.", e);
		}
	}

	/** Retrieves the metric threshold configuration by name. */
	private MetricThresholdConfiguration retrieveMetricThresholdConfiguration(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openMetricThresholdConfigurationIndex(
				notificationContext);
		// Looks the configuration up by name together with its base configuration. A null result
		// means no configuration of that name exists.
		MetricThresholdConfiguration configuration = metricThresholdConfigurationIndex
				.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		if (configuration == null) {
			throw new InvalidNotificationRuleException(this,
					"Threshold configuration '" + thresholdConfigurationName + "' could not be found.");
		}
		return configuration;
	}

	/** Opens the metric threshold configuration index. */
	protected MetricThresholdConfigurationIndex openMetricThresholdConfigurationIndex(NotificationContext notificationContext)
			throws StorageException {
		return (MetricThresholdConfigurationIndex) notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
	}

	@Override
	public void checkValidity() throws InvalidNotificationRuleException {
		// The parent's checks run first: metric name, a threshold value when the type is VALUE,
		// and initialized recipient lists.
		super.checkValidity();
		if (thresholdConfigurationName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration.");

		}
		if (groupName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration group.");
		}
	}

}
