package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A class that represents a single notification rule.
 */
@ExportToJavaScript
public class ProjectNotificationRule implements INotificationRule, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The name to reference this rule.
	 */
	private final String ruleName;

	/**
	 * Set of projects this rule applies to.
	 */
	private final Set<String> projectNames;

	/**
	 * The display name of the metric to give a notification about.
	 */
	private final String metricDisplayName;

	/**
	 * The threshold at which a notification is sent.
	 */
	private final Double thresholdValue;

	/**
	 * The type of the threshold.
	 */
	private final ENotificationThresholdType type;

	/**
	 * List of user names that will receive a notification.
	 */
	private final List<String> recipientUsers;

	/**
	 * List of groups that will receive a notification.
	 */
	private final List<String> recipientGroups;

	/**
	 * The current user.
	 */
	protected final User currentUser;

	/**
	 * The collections are stored as given, not copied.
	 */
	protected ProjectNotificationRule(String ruleName, Set<String> projectNames, String metricDisplayName,
			Double thresholdValue, ENotificationThresholdType type, List<String> recipientUsers,
			List<String> recipientGroups, User currentUser) {

		this.ruleName = ruleName;
		this.projectNames = projectNames;
		this.metricDisplayName = metricDisplayName;
		this.thresholdValue = thresholdValue;
		this.type = type;
		this.recipientUsers = recipientUsers;
		this.recipientGroups = recipientGroups;
		// Passed on to the threshold checker for each evaluation.
		this.currentUser = currentUser;
	}

	/**
	 * First checks if the rule matches the project(s) to which it applies. If so,
	 * checks if the value of the configured metric violates the configured
	 * threshold.
	 *
	 * @return Information about this notification.
	 * @throws StorageException                       is thrown if anything went wrong.
	 * @throws InvalidNotificationRuleException       is thrown if the rule is
	 *                                                invalid.
	 * @throws MetricThresholdConfigurationException  is thrown if a metric
	 *                                                configuration is invalid.
	 */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {

		// First check projects:
		if (!matchesProject(notificationContext)) {
			// A project mismatch returns before any metric is read.
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}

		// Then check if the configured threshold is violated:
		return doesViolateThreshold(notificationContext);
	}

	/**
	 * Verify that the threshold defined in the {@link #getMetricDisplayName()} and
	 * {@link #getThresholdValue()} is violated.
	 *
	 * @param notificationContext is the context for the current Notification.
	 * @return Information about notification threshold check.
	 */
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// Passes an empty sub path and a fresh empty set of evaluation options. The
		// configuration-based subclass supplies both from its threshold instead.
		NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
				getMetricDisplayName(), "", notificationContext, new HashSet<>(), currentUser);
		// thresholdValue may be null here when the type is not VALUE, since checkValidity only
		// requires it for VALUE.
		return checker.doesViolateConstantThreshold(thresholdValue, type);
	}

	/**
	 * Creates the checker used by {@link #doesViolateThreshold(NotificationContext)}.
	 */
	protected NotificationThresholdViolationChecker createNotificationThresholdViolationChecker(String metricName,
			String subPath, NotificationContext notificationContext,
			Set<EThresholdEvaluationOption> evaluationOptions, User currentUser) throws StorageException, MetricThresholdConfigurationException {
		// Overridable hook, so subclasses can supply a different checker.
		return new NotificationThresholdViolationChecker(metricName, subPath, notificationContext,
				evaluationOptions, currentUser);
	}

	/**
	 * Checks the project(s) to which the rule applies. The rule applies if either no
	 * project is set or if the projectNames contains the current project's name or
	 * alias.
	 */
	protected boolean matchesProject(NotificationContext notificationContext) {
		// An empty project set matches every project. Otherwise either the project's name or its
		// alias must be listed.
		return getProjectNames().isEmpty() || getProjectNames().contains(notificationContext.getProjectId())
				|| getProjectNames().contains(notificationContext.getProjectAlias());
	}

	/**
	 * Only null is rejected for the metric name. A threshold value is required only for type
	 * VALUE. Recipient lists may be empty but must not be null.
	 */
	public void checkValidity() throws InvalidNotificationRuleException {
		if (getMetricDisplayName() == null) {
			throw new InvalidNotificationRuleException(this, "The metric name must not be empty.");
		}
		if (getType() == ENotificationThresholdType.VALUE && getThresholdValue() == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide a threshold value or an assessment color.");
		}
		if (getRecipientGroups() == null || getRecipientUsers() == null) {
			throw new InvalidNotificationRuleException(this, "The recipients lists must at least be initialized.");
		}
	}

	/**
	 * Returns the set of projects to which this rule applies.
	 */
	public UnmodifiableSet<String> getProjectNames() {
		// Callers cannot modify the rule's projects through the returned set.
		return CollectionUtils.asUnmodifiable(projectNames);
	}

	/**
	 * Returns the name of the metric to be evaluated by this rule.
	 */
	public String getMetricDisplayName() {
		return metricDisplayName;
	}

	/**
	 * Returns the value at which a notification should be sent.
	 */
	public Double getThresholdValue() {
		return thresholdValue;
	}

	/**
	 * Returns the list of direct user recipients.
	 */
	public List<String> getRecipientUsers() {
		return recipientUsers;
	}

	/**
	 * Returns the list of the recipients groups.
	 */
	public List<String> getRecipientGroups() {
		return recipientGroups;
	}

	/**
	 * Returns the type of the threshold.
	 */
	public ENotificationThresholdType getType() {
		return type;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}
}
