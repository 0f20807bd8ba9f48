package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;

import java.util.Collections;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for classes which send notification mails.
 *
 */
public abstract class NotifierBase {

	/** The information useful for mail notifications. */
	protected final NotificationContext notificationContext;

	/** To obtain usernames for email receivers. */
	protected UserAliasLookup userAliasLookup;

	/**
	 * Constructor.
	 *
	 * @param notificationContext
	 *            Info created before notifying for a commit.
	 * @param userAliasLookup
	 *            Utility that allows to quickly lookup usernames
	 */
	public NotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		this.notificationContext = notificationContext;
		this.userAliasLookup = userAliasLookup;
	}

	/** Returns the logger. */
	protected ILogger getLogger() {
		return notificationContext.getLogger();
	}

	/**
	 * Returns whether the user is permitted to read the project.
	 *
	 * @throws StorageException
	 *             if accessing the permission data fails.
	 */
	protected boolean mayAccessProject(User user, String projectName)
			throws StorageException {
		// A null user never has access.
		if (user == null) {
			return false;
		}

		// The permission provider is rebuilt on every call from the shared cache, the permission
		// index and the group index.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = notificationContext.getStorageLayer()
				.getStorageCacheProvider().getGlobalStorageSystemCacheProvider()
				.getCacheAccess(PermissionCache.class);

		PermissionIndex permissionIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(PermissionIndex.class);

		UserGroupIndex groupIndex = notificationContext.getUserGroupIndex();
		ProjectIndex projectIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class);

		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);

		// The same project name is used both to build the permission object and for the read
		// check.
		return new ServicePermissions(userPermissionsProvider.getUserPermissions(user),
				projectName, projectIndex, permissionIndex).mayReadProject(projectName);
	}

	/**
	 * Sends an email to provided recipient.
	 */
	protected void sendEmail(User user, String subject, String mailContent) throws StorageException {
		// The user must not be null here, since it is dereferenced without a check.
		String emailAddress = user.getEmailAddress();
		// A user without an email address is skipped with a warning rather than failing the
		// notifier.
		if (StringUtils.isEmpty(emailAddress)) {
			notificationContext.getLogger().warn("Can not send notification email to user " + user.getUsername()
					+ " because no email address was provided.");
			return;
		}
		try {
			// Each mail goes to this one recipient only.
			notificationContext.getMailUtils().sendHtmlMail(Collections
							.singletonList(emailAddress),
					subject, mailContent, notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			// Send failures are logged and swallowed, so only a StorageException reaches the
			// caller.
			notificationContext.getLogger().error("Email sending failed: " + e.getMessage(), e);
		}
	}

	/** Checks the rules and notifies users about these breaks, if necessary. */
	public abstract void checkRulesAndNotify() throws StorageException;

}
