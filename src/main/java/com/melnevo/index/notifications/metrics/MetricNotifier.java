/*
 * Loads every user's stored metric rule set from the global index and resolves each user by the
 * key of that entry. Rules whose project name is neither the context's project id nor its alias
 * are skipped. Each remaining rule is evaluated against the context, and a mail goes out when it
 * is violated and the user may access the project. An invalid rule is logged and skipped, so later
 * rules and users are still processed. A StorageException is not caught and stops the whole run.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;

import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Notifies each user whose metric notification rule for the project is violated at the commit, if the user may read
 * the project. Invalid rules are logged and skipped.
 */
public class MetricNotifier extends NotifierBase {

	/** Constructor. */
	public MetricNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		// Opened once, outside both loops, instead of once per rules entry.
		UserIndex userIndex = notificationContext.getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
		for (Pair<String, MetricNotificationRules> entry : notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricNotificationRulesIndex.class).getAllEntries()) {
			User user = userIndex.getValue(entry.getFirst());
			for (MetricNotificationRule rule : entry.getSecond().getRules()) {
				// equals is called on the project id, so a rule with a null project name does not
				// throw here; Objects.equals also handles a null alias.
				if (!notificationContext.getProjectId().equals(rule.getProjectName())
						&& !Objects.equals(rule.getProjectName(), notificationContext.getProjectAlias())) {
					continue;
				}
				try {
					NotificationThresholdViolationInfo info = rule.matches(notificationContext);
					// The && short-circuits, so the access check runs only for violated rules.
					if (info.isViolated() && mayAccessProject(user, notificationContext.getProjectId())) {
						sendEmail(user, "Metric notification '" + rule.getRuleName() + "' for project "
								+ notificationContext.getProjectReadableName(), createContent(rule, info));
					}
				} catch (InvalidNotificationRuleException e) {
					// The entry key (user name) is logged so the broken rule can be traced to its
					// owner.
					getLogger().warn("Invalid metric notification rule of " + entry.getFirst() + ": " + e.getMessage());
				}
			}
		}
	}

	/** Creates the content of the mail about the violated rule. */
	private String createContent(MetricNotificationRule rule, NotificationThresholdViolationInfo info) {
		// Path and current value come from the check result, the threshold from the rule, e.g.
		// "the value 12 ... violates the threshold 10.0".
		return "<p>The metric <b>" + rule.getMetricName() + "</b> on <b>" + info.getUniformPath() + "</b> of project "
				+ notificationContext.getProjectReadableName() + " has the value " + info.getCurrentValue()
				+ " at the commit of " + notificationContext.getCommitUserName() + ", which violates the threshold "
				+ rule.getThresholdValue() + ".</p>";
	}
}
