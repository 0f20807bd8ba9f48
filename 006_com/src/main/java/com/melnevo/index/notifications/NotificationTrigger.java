/*
 * Runs after a commit's analysis and decides whether notification mails go out, then hands the
 * work to the notifiers. execute stops early for ignored branches, pre-commit commits, mails
 * turned off in the server options, or shadow mode. It then builds a NotificationContext and, only
 * if one is returned, executeNotifiers runs three notifiers in turn. All three share that context
 * and one UserAliasLookup.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.notifications.findings.FindingsNotifier;
import com.melnevo.index.notifications.metrics.MetricNotifier;
import com.melnevo.index.notifications.project.ProjectNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Triggers the sending of mail notifications on certain events happening in the project.
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	public void execute() throws StorageException {
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		// Returning here, before any storage is opened, keeps ignored branches and pre-commit
		// uploads from producing mails.
		if (SchedulingConstants.isOnIgnoredBranch(commit) || PreCommitUtils.isPrecommitCommit(commit)) {
			return;
		}

		SchemaAwareStorageSystem globalPartition = storageLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		MailNotificationOption mailOptions = MailUtils.getNotificationOption(serverOptionIndex);
		// Either condition alone is enough to suppress every notifier for this commit.
		if (!mailOptions.isMailsActivated || ShadowModeOption.isShadowModeEnabled(globalPartition)) {
			return;
		}
		NotificationContext notificationContext = NotificationContext.createNotificationContext(jobDescriptor,
				storageLayer, getLogger());
		// The factory returns null when the SMTP options are missing or their host is empty, so
		// nothing is sent.
		if (notificationContext != null) {
			executeNotifiers(notificationContext);
		}
	}

	private void executeNotifiers(NotificationContext notificationContext) throws StorageException {
		List<NotifierBase> notifiers = new ArrayList<>();
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(storageLayer.openGlobalStorageSystem());
		notifiers.add(new FindingsNotifier(notificationContext, userAliasLookup));
		notifiers.add(new ProjectNotifier(notificationContext, userAliasLookup));
		notifiers.add(new MetricNotifier(notificationContext, userAliasLookup));
		// Notifiers run in list order: findings, project, then metrics. A StorageException from
		// one is logged and swallowed, so the later ones still run. Other exceptions are not
		// caught here.
		for (NotifierBase notifier : notifiers) {
			try {
				notifier.checkRulesAndNotify();
			} catch (StorageException e) {
				getLogger().error("Error while executing notifier", e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getReadStores() {
		// Extends the base class's read stores with three more store names, merged as a set union.
		return CollectionUtils.unionSet(super.getReadStores(), Arrays.asList(
				"repository-log",
				"commit-alerts",
				"finding-churn-list"));
	}

}
