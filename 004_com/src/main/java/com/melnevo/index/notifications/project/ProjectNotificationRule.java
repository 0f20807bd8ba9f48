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

/**
 * This class represents a base class for all notification rules working on the
 * aggregated view of metrics for projects.
 */
public class ProjectNotificationRule implements INotificationRule, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Name of the rule. */
	private final String ruleName;

	/**
	 * Names of the projects for which the rule should be applied. This set may
	 * contain the project name and/or its alias. An empty set matches all
	 * projects.
	 */
	private final Set<String> projectNames;

	/**
	 * The name of the metric which should be used as threshold metric for the
	 * rule.
	 */
	private final String metricDisplayName;

	/** The threshold value for the defined metric. */
	private final Double thresholdValue;

	/**
	 * The type of the threshold (red or yellow). If it is of type "Value" the
	 * threshold check will be done on the value instead of becoming red or
	 * yellow.
	 */
	private final ENotificationThresholdType type;

	/** List of recipients we should send the notification to. */
	private final List<String> recipientUsers;

	/** List of recipient group names we should send the notification to. */
	private final List<String> recipientGroups;

	/** The current user. */
	protected final User currentUser;

	/** Constructor. */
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
		this.currentUser = currentUser;
	}

	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// The project filter runs first, so no checker is created and no metric data is read for
		// projects this rule does not target.
		if (!matchesProject(notificationContext)) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}
		return doesViolateThreshold(notificationContext);
	}

	/**
	 * Validates the threshold against the given notification context. The
	 * returned value should represent a full match of both, project and
	 * threshold condition.
	 */
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
				getMetricDisplayName(), "", notificationContext, new HashSet<EThresholdEvaluationOption>(), currentUser);
		// thresholdValue can be null here for RED or YELLOW rules, because checkValidity only
		// requires it for VALUE.
		return checker.doesViolateConstantThreshold(thresholdValue, type);
	}

	/**
	 * Creates the {@link NotificationThresholdViolationChecker}.
	 */
	protected NotificationThresholdViolationChecker createNotificationThresholdViolationChecker(String metricName,
			String subPath, NotificationContext notificationContext,
			Set<EThresholdEvaluationOption> evaluationOptions, User currentUser)
			throws StorageException, MetricThresholdConfigurationException {
		// This is an overridable factory, so subclasses, including the configuration-based rule,
		// create their checker through this method.
		return new NotificationThresholdViolationChecker(metricName, subPath, notificationContext, evaluationOptions,
				currentUser);
	}

	/** Returns true if the project of this rule matches. */
	protected boolean matchesProject(NotificationContext notificationContext) {
		// An empty set matches every project. Otherwise either the context's project name or its
		// alias must be listed.
		return getProjectNames().isEmpty() || getProjectNames().contains(notificationContext.getProjectName())
				|| getProjectNames().contains(notificationContext.getProjectAlias());
	}

	/**
	 * Throws an {@link InvalidNotificationRuleException} if this rule is not
	 * valid (complete).
	 */
	public void checkValidity() throws InvalidNotificationRuleException {
		if (getMetricDisplayName() == null) {
			throw new InvalidNotificationRuleException(this, "The metric name must not be empty.");
		}
		// Only VALUE rules compare against a number. RED and YELLOW rules rely on the assessment
		// color and may leave the value null.
		if (getType() == ENotificationThresholdType.VALUE && getThresholdValue() == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide a threshold value or an assessment color.");
		}
		// The recipient lists may be empty but not null.
		if (getRecipientGroups() == null || getRecipientUsers() == null) {
			throw new InvalidNotificationRuleException(this, "The recipients lists must at least be initialized.");
		}
	}

	/** The names and aliases of projects the rule applies to. */
	public UnmodifiableSet<String> getProjectNames() {
		// Callers receive an unmodifiable view, so they cannot change which projects the rule
		// targets.
		return CollectionUtils.asUnmodifiable(projectNames);
	}

	/** Returns the metric display name of the metric the notification rule uses. */
	public String getMetricDisplayName() {
		return metricDisplayName;
	}

	/**
	 * Returns the defined threshold value for the corresponding metric.
	 */
	public Double getThresholdValue() {
		return thresholdValue;
	}

	/** Getter. */
	public List<String> getRecipientUsers() {
		return recipientUsers;
	}

	/** Getter. */
	public List<String> getRecipientGroups() {
		return recipientGroups;
	}

	/**
	 * Returns the threshold type of the rule.
	 * 
	 * @see #type
	 */
	public ENotificationThresholdType getType() {
		return type;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}
}
