package com.melnevo.index.dashboard;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Contains description information about a dashboard, including its layout. A
 * Dashboard is matched to a project via configuration in its descriptor JSON.
 */
@ExportToJavaScript
public class DashboardDescriptor extends DashboardDescriptorBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The person who edited this dashboard last. May be null.
	 */
	@Nullable
	public String author;

	/** User comment describing changes */
	public String comment;

	/**
	 * List of users with access rights to the dashboard.
	 * May be null.
	 */
	@Nullable
	public ArrayList<DashboardAccessEntry> userAccessEntries;

	/**
	 * List of groups with access rights to the dashboard.
	 * May be null.
	 */
	@Nullable
	public ArrayList<DashboardAccessEntry> groupAccessEntries;

	/**
	 * List of projects with access rights to the dashboard.
	 * May be null.
	 */
	@Nullable
	public ArrayList<DashboardAccessEntry> projectAccessEntries;

	/**
	 * Returns if this dashboard may be accessed by a user with given the
	 * requested access rights. Note that a dashboard owner always has all
	 * rights.
	 *
	 * @throws StorageException if group membership information of the user
	 *                          cannot be read from the storage.
	 */
	public boolean mayBeAccessedBy(User user, ServicePermissions permissions, EDashboardAccessRight accessRight)
			throws StorageException {
		// The owner always has full access
		if (owner.equals(user.getUsername())) {
			// The owner check comes first, so owners get every right even when no access entry
			// exists.
			return true;
		}

		// User entries match when the user name is equal.
		if (checkAccessForEntries(userAccessEntries, accessEntry ->  accessEntry.userOrGroup.equals(user.getUsername()), accessRight)) {
			return true;
		}

		// Group entries match when the user is a member of the named group.
		if (checkAccessForEntries(groupAccessEntries, accessEntry -> user.getGroupIds().contains(accessEntry.userOrGroup), accessRight)) {
			return true;
		}

		// For project entries, userOrGroup holds a project name; access is granted to anyone who
		// may read that project.
		return checkAccessForEntries(projectAccessEntries, accessEntry -> permissions.mayReadProject(accessEntry.userOrGroup), accessRight);
	}

	/**
	 * Returns whether any of the given entries grants access according to
	 * {@code mayAccess} and includes the requested access right.
	 */
	private static boolean checkAccessForEntries(ArrayList<DashboardAccessEntry> accessEntries,
												 CollectionUtils.FunctionWithException<DashboardAccessEntry, Boolean, StorageException> mayAccess,
												 EDashboardAccessRight accessRight) throws StorageException {
		// A null list grants nothing; it is treated the same as an empty one.
		if (accessEntries != null) {
			for (DashboardAccessEntry accessEntry : accessEntries) {
				// An entry must both match the caller and include the requested right; the first
				// such entry ends the search.
				if (mayAccess.apply(accessEntry) && accessEntry.accessRight.includes(accessRight)) {
					return true;
				}
			}
		}
		return false;
	}

}
