package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A class containing methods for handling the membership of users in groups.
 */
public class UserGroupUtils {

	/**
	 * Removes the user from all groups
	 * 
	 * Beware that we don't invalidate the session cache, thus
	 * changes will not be reflected in the server immediately.
	 */
	public static void removeFromAllGroups(User user,
			UserGroupIndex groupIndex, ILogger logger) throws StorageException {

		// Copied into a list so index i of groupIds matches index i of the fetched groups. The
		// error message below relies on that alignment.
		List<String> groupIds = new ArrayList<>(user.getGroupIds());
		List<UserGroup> groups = groupIndex.getValues(groupIds);

		PairList<String, UserGroup> groupsToPersist = new PairList<>();
		for (int i = 0; i < groups.size(); ++i) {
			UserGroup group = groups.get(i);
			// A null entry means the user refers to a group absent from the index. It is logged,
			// and the remaining groups are still updated.
			if (group != null) {
				group.removeUser(user);
				groupsToPersist.add(group.getName(), group);
			} else {
				logger.error("Group " + groupIds.get(i) + " not found in group index when removing user " + user
						+ " from all groups");
			}
		}
		groupIndex.setValues(groupsToPersist);

		// Only the passed object is changed. The user index is not written here, so the caller has
		// to persist the user.
		user.setGroupIds(new HashSet<>());
		PermissionIndex.invalidatePermissionCache("Removing user + " + user.getUsername() + " from all groups.");
	}

	/**
	 * Updates the group membership in the user index, when user membership has changed.
	 */
	public static void updateGroupMembership(UserGroup existingGroup, UserGroup newGroup, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {

		Set<String> oldUsernames = existingGroup.getUserNames();
		Set<String> newUsernames = newGroup.getUserNames();

		List<User> usersToPersist = new ArrayList<>();
		// removed users need to have the group removed from their profile
		Set<String> removedUsers = CollectionUtils.subtract(oldUsernames, newUsernames);
		for (User user : userIndex.getValues(new ArrayList<>(removedUsers))) {
			user.removeGroup(existingGroup);
			usersToPersist.add(user);
		}

		// added users
		Set<String> addedUsers = CollectionUtils.subtract(newUsernames, oldUsernames);
		// Added users are persisted by addToGroup in its own write and cache invalidation, apart
		// from usersToPersist.
		addToGroup(newGroup, addedUsers, userIndex, messageBroker);

		// if the group name was changed, we need to update the group IDs for all group users
		if (!existingGroup.getName().equals(newGroup.getName())) {
			// Kept users need updating only on rename, since their stored group id still names the
			// old group.
			Set<String> keptUsers = CollectionUtils.intersectionSet(newUsernames, oldUsernames);
			for (User user : userIndex.getValues(new ArrayList<>(keptUsers))) {
				user.removeGroup(existingGroup);
				user.addGroup(newGroup);
				usersToPersist.add(user);
			}
		}

		userIndex.setUsers(usersToPersist, messageBroker);
		PermissionIndex.invalidatePermissionCache("Group rename from " + existingGroup.getName() + " to "
				+ newGroup.getName() + " with group memebership update.");
	}

	/**
	 * Removes all users from the group.
	 */
	public static void removeAllUsers(UserGroup group, UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException {

		List<String> usernames = new ArrayList<>(group.getUserNames());
		// UserIndex.getValues lowercases these names before the lookup.
		List<User> users = userIndex.getValues(usernames);
		for (User user : users) {
			user.removeGroup(group);
		}
		userIndex.setUsers(users, messageBroker);
		PermissionIndex.invalidatePermissionCache("Removing all users from group + " + group.getName());
	}

	/**
	 * Adds the group membership in the user index for a list of user names.
	 */
	public static void addToGroup(UserGroup group, Set<String> userNames, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		List<String> namesToAdd = new ArrayList<>(userNames);
		List<User> users = userIndex.getValues(namesToAdd);
		for (User user : users) {
			user.addGroup(group);
		}
		userIndex.setUsers(users, messageBroker);
		PermissionIndex.invalidatePermissionCache("Adding users " + userNames + " to group " + group.getName());
	}

}
