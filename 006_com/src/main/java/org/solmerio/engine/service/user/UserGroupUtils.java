package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utils for modifying users references in user groups (and vice versa) and invalidating caches.
 */
public class UserGroupUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private static void logErrorMessage(String message) {
        // Every inconsistency logged here points to the debug service that can repair it.
        LOGGER.error(message + ". Consider using the service "
                + UserGroupMappingDebugService.SERVICE_NAME + " to fix the inconsistencies.");
    }

    /** Removes the user to be deleted from all groups. */
    public static void removeFromAllGroups(User user, UserGroupIndex groupIndex,
                                           IMessageBroker messageBroker) throws StorageException {

        // Copied into a list so that position i of the lookup result belongs to groupIds.get(i).
        // The log message below depends on this.
        List<String> groupIds = new ArrayList<>(user.getGroupIds());
        List<UserGroup> groups = groupIndex.getValues(groupIds);
        List<UserGroup> groupsToPersist = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            UserGroup group = groups.get(i);
           // A missing group is only logged, not treated as an error. The user is still removed
           // from the remaining groups and their ids are cleared.
           if (group != null) {
               group.removeUser(user);
               groupsToPersist.add(group);
           } else {
              logErrorMessage("Group " + groupIds.get(i)
                       + " not found in group index when removing user " + user + " from all groups");
           }
        }
        // setGroups invalidates the permission cache, and the access token cache is cleared below.
        groupIndex.setGroups(groupsToPersist);
        // Only the in-memory user is changed here. This method does not write it to the user
        // index.
        user.setGroupIds(new HashSet<>());
        invalidateCaches(messageBroker);
    }

    /** Updates group membership iff group name or user names have been changed. */
    public static void updateGroupMembership(UserGroup existingGroup, UserGroup newGroup, UserIndex userIndex,
                                             IMessageBroker messageBroker) throws StorageException {
        // Example: old {a, b} and new {b, c}. Then a is removed and c is added, while b is touched
        // only on a rename.
        Set<String> oldUserNames = existingGroup.getUserNames();
        Set<String> newUserNames = newGroup.getUserNames();

        List<User> usersToPersist = new ArrayList<>();

        // Remove the old group from the groups of all users that have been removed from the group
        List<User> removedUsers = getExistingUsers(userIndex, CollectionUtils.subtract(oldUserNames, newUserNames),
                userName -> "User " + userName + " not found when renaming " + existingGroup.getName()
                        + " to group " + newGroup.getName() + " and updating group memberships");
        for (User user : removedUsers) {
            user.removeGroup(existingGroup);
            usersToPersist.add(user);
        }

        // Add the new group to the groups of all added users
        Set<String> addedUsers = CollectionUtils.subtract(newUserNames, oldUserNames);
        // addToGroup writes the added users and clears caches by itself, so they are stored before
        // the removed and kept users.
        addToGroup(newGroup, addedUsers, userIndex, messageBroker);

        // Users who stay in a renamed group still reference the old name, so it is swapped for the
        // new group.
        if (!existingGroup.getName().equals(newGroup.getName())) {
            // On rename, replace the old group by the new one for all users that stay in the group.
            List<User> keptUsers = getExistingUsers(userIndex, CollectionUtils.intersectionSet(newUserNames, oldUserNames),
                    userName-> "User " + userName + " not found when updating users for existing group "
                            + existingGroup.getName() + " and new group " + newGroup.getName());
            for (User user : keptUsers) {
                user.removeGroup(existingGroup);
                user.addGroup(newGroup);
                usersToPersist.add(user);
            }

        }

        // A single write covers both the removed users and, on rename, the kept users.
        userIndex.setUsers(usersToPersist, messageBroker);
        invalidateCaches(messageBroker);
    }

    /**
     * Retrieves all users that can be found in user index. Prints an error message that can be
     * customized if a user cannot be found.
     */
    private static List<User> getExistingUsers(UserIndex userIndex, Set<String> userNames,
                                               Function<String, String> userNotFoundMessageCreator) throws StorageException {
        List<User> result = new ArrayList<>();
        // Copied into a list so that indexes line up with the lookup result and a missing user's
        // name can be logged.
        List<String> userNamesOrdered = new ArrayList<>(userNames);
        List<User> users = userIndex.getValues(userNamesOrdered);
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i) != null) {
                result.add(users.get(i));
            } else {
                logErrorMessage(userNotFoundMessageCreator.apply(userNamesOrdered.get(i)));
            }
        }
        return result;
    }

    /** Removes all users from the current group. */
    public static void removeAllUsersFromGroup(UserGroup group,
                                               UserIndex userIndex, IMessageBroker messageBroker) throws StorageException {
        List<User> users = getExistingUsers(userIndex, group.getUserNames(),
                userName -> "User "+ userName + " not found when removing all users from group " + group.getName());
        List<User> usersToPersist = new ArrayList<>();
        for (User user : users) {
            user.removeGroup(group);
            usersToPersist.add(user);
        }
        // Only the in-memory group is cleared here. It is not written to the group index.
        group.setUserNames(new HashSet<>());
        // Only removes memberships from existing users and never adds a user.
        userIndex.setUsersWithoutUserLimitCheck(usersToPersist, messageBroker);
        invalidateCaches(messageBroker);
    }

    /** Adds the current group to all users of the group. */
    public static void addToGroup(UserGroup group, Set<String> userNames, UserIndex userIndex,
                                  IMessageBroker messageBroker) throws StorageException {
        List<User> users = getExistingUsers(userIndex, userNames,
                userName -> "User " + userName + " not found when adding user to group "
                        + group.getName());
        List<User> usersToPersist = new ArrayList<>();
        for (User user : users) {
            user.addGroup(group);
            usersToPersist.add(user);
        }
        // Runs even when the user set is empty or all names are unknown.
        userIndex.setUsers(usersToPersist, messageBroker);
        invalidateCaches(messageBroker);
    }

    /** Invalidates caches by clearing the access token cache. */
    public static void invalidateCaches(IMessageBroker messageBroker) {
        AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);
    }
}
