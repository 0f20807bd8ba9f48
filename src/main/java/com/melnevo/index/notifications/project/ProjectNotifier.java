/*
 * Evaluates every stored project notification rule against the commit's notification context and
 * mails each recipient of a violated rule who may access the project. checkRulesAndNotify drives
 * the loop over all stored rule sets. collectRecipients merges the rule's named users and the
 * members of its groups into one map keyed by user name. createContent builds the HTML mail body
 * from the rule and the violation info.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Notifies the recipients (users and members of groups) of each project notification rule that is violated at the
 * commit, as far as they may read the project. Invalid rules are logged and skipped.
 */
public class ProjectNotifier extends NotifierBase {

	/** Constructor. */
	public ProjectNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		// Opened once and reused for the recipient lookups of every rule.
		UserIndex userIndex = notificationContext.getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
		for (ProjectNotificationRules rules : notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectNotificationRulesIndex.class).getAllEntries().extractSecondList()) {
			for (ProjectNotificationRule rule : rules.getRules()) {
				NotificationThresholdViolationInfo info;
				try {
					info = rule.matches(notificationContext);
				} catch (InvalidNotificationRuleException | MetricThresholdConfigurationException e) {
					// A rule that cannot be evaluated is logged and skipped, so one invalid rule
					// does not stop the other rules or rule sets.
					getLogger().warn("Invalid project notification rule " + rule.getRuleName() + ": " + e.getMessage());
					continue;
				}
				if (!info.isViolated()) {
					continue;
				}
				// Keying by user name means a user who is named directly and is also a group
				// member gets one mail per violated rule.
				for (User recipient : collectRecipients(rule, userIndex).values()) {
					// Recipients who may not access the project are skipped without a log entry.
					if (mayAccessProject(recipient, notificationContext.getProjectId())) {
						sendEmail(recipient, "Project notification '" + rule.getRuleName() + "' for project "
								+ notificationContext.getProjectReadableName(), createContent(rule, info));
					}
				}
			}
		}
	}

	/** Returns the users named by the rule and the members of its groups by user name. */
	private Map<String, User> collectRecipients(ProjectNotificationRule rule, UserIndex userIndex)
			throws StorageException {
		// Insertion order puts named users first, then group members in group order; a repeated
		// user name keeps its first position.
		Map<String, User> recipients = new LinkedHashMap<>();
		for (User user : userIndex.getValues(rule.getRecipientUsers())) {
			// User names that the user index cannot resolve come back as null and are dropped.
			if (user != null) {
				recipients.put(user.getUsername(), user);
			}
		}
		for (String groupName : rule.getRecipientGroups()) {
			UserGroup group = notificationContext.getUserGroupIndex().getValue(groupName);
			// Group names that are not found in the group index are ignored.
			if (group != null) {
				userIndex.getUsers(group).stream().filter(user -> user != null)
						.forEach(user -> recipients.put(user.getUsername(), user));
			}
		}
		return recipients;
	}

	/** Creates the content of the mail about the violated rule. */
	private String createContent(ProjectNotificationRule rule, NotificationThresholdViolationInfo info) {
		return "<p>The metric <b>" + rule.getMetricDisplayName() + "</b> of project "
				+ notificationContext.getProjectReadableName() + " has the value " + info.getCurrentValue()
				+ " at the commit of " + notificationContext.getCommitUserName() + ", which violates the "
				+ info.getThresholdType() + " threshold " + info.getThresholdValue() + ".</p>";
	}
}
