/*
 * Extends the project notification rule so that the threshold comes from a named metric threshold
 * configuration instead of the rule's own constant value. Project matching is inherited unchanged.
 * Once a project matches, doesViolateThreshold loads the configuration with its base configuration
 * from the global index and looks up the metric by group and display name. It then builds a
 * checker from the stored metric name, sub path, evaluation options and assessment specification,
 * and evaluates a time-dependent threshold. Configuration problems come out as
 * InvalidNotificationRuleException.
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
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A class that represents a single notification rule. The configuration determines the
 * threshold value, type and assessment rating.
 */
@ExportToJavaScript
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the threshold configuration containing the metric to be evaluated.
	 */
	private final String thresholdConfigurationName;

	/**
	 * The name of the group within the configuration to which the metric belongs.
	 */
	private final String groupName;

	protected ProjectNotificationRuleWithConfiguration(String ruleName, Set<String> projectNames,
			String configurationName, String groupName, String metricDisplayName, ENotificationThresholdType type,
			Double thresholdValue, List<String> recipientUsers, List<String> recipientGroups, User currentUser) {

		// The threshold value is still handed to the superclass, whose checkValidity requires it
		// whenever the type is VALUE.
		super(ruleName, projectNames, metricDisplayName, thresholdValue, type, recipientUsers, recipientGroups, currentUser);
		this.thresholdConfigurationName = configurationName;
		this.groupName = groupName;
	}

	/**
	 * Retrieves the threshold configuration and determines the threshold value, type and assessment rating of the
	 * specified metric.
	 *
	 * @param notificationContext the context for the current notification.
	 * @return Information about notification threshold check.
	 */
	@Override
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		MetricThresholdConfiguration configuration = retrieveMetricThresholdConfiguration(notificationContext);
		try {
			// The lookup uses the rule's metric display name inside groupName. An absent entry
			// becomes an InvalidNotificationRuleException naming both, so the rule is reported as
			// invalid rather than quietly not matching.
			MetricThreshold threshold = configuration.findThreshold(groupName, getMetricDisplayName())
					.orElseThrow(() -> new InvalidNotificationRuleException(this,
							"The configuration group '" + groupName + "' does not contain the metric '"
									+ getMetricDisplayName() + "'."));

			String metricName = threshold.getMetricName();
			String subPath = threshold.getSubPath();
			// A null sub path becomes an empty string, which is the same sub path the base class
			// passes for constant thresholds.
			NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
					metricName, StringUtils.emptyIfNull(subPath), notificationContext, threshold.getEvaluationOptions(), currentUser);
			// The assessment specification is set on the checker before the time-dependent check
			// below runs on that same checker.
			checker.setAssessmentSpecification(threshold.getAssessmentSpecification());
			return checker.doesViolateTimeDependentThreshold(configuration.getName(), threshold.getDisplayName(),
					groupName, getType());
		} catch (MetricThresholdConfigurationException e) {
			// Configuration errors from the lookup or from creating the checker are wrapped here.
			// As a result, this override narrows the superclass's throws clause and drops
			// MetricThresholdConfigurationException.
			throw new InvalidNotificationRuleException(this, "Rule contains invalid threshold configuration.", e);
		}
	}

	/**
	 * Returns the configuration with its base configuration loaded.
	 */
	private MetricThresholdConfiguration retrieveMetricThresholdConfiguration(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openMetricThresholdConfigurationIndex(
				notificationContext);
		MetricThresholdConfiguration configuration = metricThresholdConfigurationIndex
				.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		// A null result means no configuration has that name, and it is reported as an invalid
		// rule rather than a storage failure.
		if (configuration == null) {
			throw new InvalidNotificationRuleException(this,
					"Threshold configuration '" + thresholdConfigurationName + "' could not be found.");
		}
		return configuration;
	}

	/**
	 * Opens the global metric threshold configuration index.
	 */
	protected MetricThresholdConfigurationIndex openMetricThresholdConfigurationIndex(
			NotificationContext notificationContext) throws StorageException {
		// Protected, like createNotificationThresholdViolationChecker, so a subclass can change
		// where the configuration index comes from.
		return notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
	}

	@Override
	public void checkValidity() throws InvalidNotificationRuleException {
		// The base checks run first. A missing metric name, a missing VALUE threshold or an
		// uninitialized recipient list is therefore reported before a missing configuration or
		// group name.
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
