package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Utility class to repackage {@link DashboardDescriptor} objects for
 * transmission to the client while resolving User information.
 * <p>
 * The author, owner and user access entries are resolved via the given
 * userAliasLookup.
 */
@ExportToJavaScript
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	private static final long serialVersionUID = 1L;

	/** Resolved author information */
	private final User resolvedAuthor;

	/** Resolved owner information */
	private final User resolvedOwner;

	/** Flag indicating read access */
	private final boolean canRead;

	/** Flag indicating write access */
	private final boolean canWrite;

	/**
	 * Constructor with access flag calculation and user alias resolution.
	 */
	public UserResolvedDashboardDescriptor(DashboardDescriptor descriptor, ServicePermissions permissions, User user,
										   UserAliasLookup userAliasLookup) throws StorageException {
		// The copied lists are the same objects as in the source descriptor, except
		// userAccessEntries, which is replaced below.
		this.author = descriptor.author;
		this.comment = descriptor.comment;
		this.userAccessEntries = descriptor.userAccessEntries;
		this.groupAccessEntries = descriptor.groupAccessEntries;
		this.projectAccessEntries = descriptor.projectAccessEntries;
		this.name = descriptor.name;
		this.descriptorJSON = descriptor.descriptorJSON;
		this.owner = descriptor.owner;

		// Access is computed on the source descriptor, whose user entries are still unresolved.
		canRead = descriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ);
		canWrite = descriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);
		// The author may be null, for example when no one has edited the dashboard yet.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(author);
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
		// A null list stays null, so the client can tell it apart from an empty list.
		if (userAccessEntries != null) {
			resolveUserAccessEntries(userAliasLookup);
		}
	}

	/** Replaces the user access entries with user-resolved copies. */
	private void resolveUserAccessEntries(UserAliasLookup userAliasLookup) {
		ArrayList<DashboardAccessEntry> entries = new ArrayList<>();
		for (DashboardAccessEntry entry : userAccessEntries) {
			entries.add(new UserResolvedDashboadAccessEntry(entry, userAliasLookup));
		}
		// A new list is assigned, so the source descriptor's list is not modified.
		userAccessEntries = entries;
	}

	/**
	 * Resolves the user information and access flags for all entries in the list.
	 */
	public static List<DashboardDescriptor> resolveUsers(List<? extends DashboardDescriptor> dashboards,
														 ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		// Access flags are computed separately for each dashboard, for the same user and
		// permissions.
		return CollectionUtils.mapWithException(dashboards, dashboard -> new UserResolvedDashboardDescriptor(dashboard,
				permissions, user, userAliasLookup));
	}
}
