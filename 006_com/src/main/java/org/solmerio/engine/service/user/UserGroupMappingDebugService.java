/*
 * Checks that user profiles and user groups agree about membership, and optionally repairs them,
 * for callers with administrative access. Each request loads every group and every user into the
 * two map fields, and the scan and fix helpers read only these maps. Groups are scanned for their
 * members and users for their groups, and the mismatches go into four SetMaps of the four kinds
 * listed below. When the parameter is true, the corrections are written back to both indexes. The
 * returned text describes what the scans found.
 */
package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service repairs the following 4 cases of inconsistent user groups: - User U belongs to
 * group G, but U is not a member of G's usernames. - Group G contains user U, but U's profile does
 * not contain membership of G. - Group G already contains an unknown username(no user with this
 * name exists). - User U is a member of a group G, that does not exist (yet).
 */
@ASolmeRioService(id = UserGroupMappingDebugService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)

@ASolmeRioServiceDoc(description =
        "Fixes inconsistent mapping of users to groups and vice versa. "
                + "This does not change permissions of users or groups. "
                + "The service only adds missing group-memberships to user profiles and "
                + "missing users to groups. This service is not guarded against "
                + "concurrent changes to user profiles or groups!")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description =
        "Returns inconsistent user-group mappings and fixes them iff "
                + "parameter resolveInconsistencies is set.", returnValue = "inconsistent mappings")

@ASolmeRioServiceParameterDoc(name = UserGroupMappingDebugService.RESOLVE_INCONSISTENCIES_PARAMETER_NAME, description =
        "If set to true the inconsistencies are fixed (otherwise, nothing is changed).")
public class UserGroupMappingDebugService extends SolmeRioServiceBase {

    /** The logical service name. */
    public static final String SERVICE_NAME = "debug-user-group-mapping";

    /** Name of the parameter that enables fixing the inconsistencies. */
    static final String RESOLVE_INCONSISTENCIES_PARAMETER_NAME = "resolveInconsistencies";

    /** User index. */
    private UserIndex userIndex;

    /** User group index. */
    private UserGroupIndex groupIndex;

    /** A Map of group names to Groups. */
    private Map<String, UserGroup> groupIndexEntries;

    /** A Map of user names to Profiles. */
    private Map<String, User> userIndexEntries;

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // The permission check runs before any index is opened, so a refused caller reads no user
        // or group data.
        getPermissions().checkAccessAdministrativeServices();

        userIndex = openGlobalIndex(UserIndex.class, null);
        groupIndex = openGlobalIndex(UserGroupIndex.class, null);

        // These are snapshots keyed by group name and user name; later changes in the indexes are
        // not seen by this request.
        groupIndexEntries = groupIndex.getAllEntries().toMap();
        userIndexEntries = userIndex.getAllEntries().toMap();

        SetMap<String, String> unknownUsersInGroups = new SetMap<>();
        SetMap<String, String> missingGroupsInUserProfiles = new SetMap<>();
        // The two maps are keyed differently: unknown users are stored under the group name,
        // missing groups under the user name.
        scanGroups(missingGroupsInUserProfiles, unknownUsersInGroups);

        SetMap<String, String> missingUsersInGroups = new SetMap<>();
        SetMap<String, String> unknownGroupsInUserProfiles = new SetMap<>();
        // Missing users are stored under the group name, unknown groups under the user name, so
        // each map is keyed by the entity that fixInconsistentUserProfiles or
        // fixInconsistentGroups rewrites.
        scanUsers(missingUsersInGroups, unknownGroupsInUserProfiles);

        // This runs before the report is built, but the report reads the same SetMaps, so it lists
        // the issues as found before any fix, with the warning text appended after it.
        String message = fixInconsistenciesIfRequested(query, unknownUsersInGroups,
                missingGroupsInUserProfiles, missingUsersInGroups,
                unknownGroupsInUserProfiles);

        return createTextResult(generateResultMessage(unknownUsersInGroups, missingUsersInGroups,
                unknownGroupsInUserProfiles, missingGroupsInUserProfiles) + message);
    }

    /** Fixes inconsistencies requested by parameter */
    private String fixInconsistenciesIfRequested(HttpQuery query, SetMap<String, String> unknownUsersInGroups, SetMap<String, String> missingGroupsInUserProfiles, SetMap<String, String> missingUsersInGroups, SetMap<String, String> unknownGroupsInUserProfiles) throws StorageException {
        // A missing parameter counts as false, so by default the request only reports and changes
        // nothing.
        if (query.getBooleanParameter(RESOLVE_INCONSISTENCIES_PARAMETER_NAME, false)) {

            // Profiles are written before groups; each step writes its own index, so a storage
            // failure in the group step leaves the profile fixes stored.
            fixInconsistentUserProfiles(unknownGroupsInUserProfiles, missingGroupsInUserProfiles);
            Set<String> externallySynchronizedUpdatedGroups = fixInconsistentGroups(unknownUsersInGroups, missingUsersInGroups);
            if (!externallySynchronizedUpdatedGroups.isEmpty()) {
                // The warning appears only when at least one fixed group is not managed by
                // MELNEVO.
                return "\n\nWarning!\n\nFixed inconsistent groups synchronized form third party authentication tools. " +
                        "Please synchronize groups and users again via the groups and users page in the UI.\n\n" +
                        "Groups: " + externallySynchronizedUpdatedGroups;
            }
        }
        return "";
    }

    /** Remove unknownGroups from and add missingGroups to user profiles */
    private void fixInconsistentUserProfiles(SetMap<String, String> unknownGroups, SetMap<String, String> missingGroups)
            throws StorageException {
        // Collects every changed user so the index is written once for all of them.
        List<User> changedUsers = new ArrayList<>();
        // Every key comes from a user in userIndexEntries, so the lookup below never returns null.
        for (String userName : CollectionUtils.unionSet(unknownGroups.getKeys(), missingGroups.getKeys())) {
            User user = userIndexEntries.get(userName);
            // The copy is edited and then set, so the user's current group set is not changed in
            // place.
            Set<String> groupNames = new HashSet<>(user.getGroupIds());
            groupNames.removeAll(unknownGroups.getCollectionOrEmpty(userName));
            // An unknown group is absent from the group map and a missing group is present in it,
            // so the two sets never overlap and the order of removal and addition does not matter.
            groupNames.addAll(missingGroups.getCollectionOrEmpty(userName));
            user.setGroupIds(groupNames);
            changedUsers.add(user);
        }
        // Runs even when the list is empty; the changed users are written in one call with the
        // service's message broker.
        userIndex.setUsersWithoutUserLimitCheck(changedUsers, getServiceInfo().getMessageBroker());
    }

    /** Remove unknownUsers from and add missingUsers to groups. */
    private Set<String> fixInconsistentGroups(SetMap<String, String> unknownUsers, SetMap<String, String> missingUsers) throws StorageException {
        // Every key in the loop below comes from groupIndexEntries, so the group lookup never
        // returns null.
        List<UserGroup> updatedGroups = new ArrayList<>();
        Set<String> externallySynchronizedUpdatedGroups = new HashSet<>();
        for (String groupName : CollectionUtils.unionSet(unknownUsers.getKeys(), missingUsers.getKeys())) {
            UserGroup group = groupIndexEntries.get(groupName);
            Set<String> userNames = new HashSet<>(group.getUserNames());
            // A group counts as externally synchronized whenever its authentication tool differs
            // from the one constant tested here, even if only users are removed from it.
            if (group.getAuthenticationTool() != EAuthenticationTool.MELNEVO) {
                externallySynchronizedUpdatedGroups.add(groupName);
            }
            // As with profiles, unknown users are absent from the user map and missing users are
            // present, so the removal and addition sets are disjoint.
            userNames.removeAll(unknownUsers.getCollectionOrEmpty(groupName));
            userNames.addAll(missingUsers.getCollectionOrEmpty(groupName));
            group.setUserNames(userNames);
            updatedGroups.add(group);
        }
        // setGroups stores each group under its name and invalidates the permission cache once,
        // even for an empty list.
        groupIndex.setGroups(updatedGroups);
        return externallySynchronizedUpdatedGroups;
    }

    /** Generates a result message describing the encountered inconsistencies grouped by type. */
    private static String generateResultMessage(SetMap<String, String> unknownUsersInGroups,
                                                SetMap<String, String> missingUsersInGroups,
                                                SetMap<String, String> unknownGroupsInUserProfiles,
                                                SetMap<String, String> missingGroupsInUserProfiles) {
        StringBuilder stringBuilder = new StringBuilder();

        // Each user-group pair counts as one issue; a group listing two unknown users a and b adds
        // 2.
        int numIssues = unknownUsersInGroups.getValueCount() + missingUsersInGroups.getValueCount() +
                unknownGroupsInUserProfiles.getValueCount() + missingGroupsInUserProfiles.getValueCount();
        stringBuilder.append("Found ").append(numIssues).append(" issues.\n")
                .append("Set the ").append(RESOLVE_INCONSISTENCIES_PARAMETER_NAME)
                .append(" parameter to true to automatically fix these issues.\n\n");

        stringBuilder.append("Groups\n");
        // The Groups heading and the User Profiles heading each cover two categories, and an empty
        // category prints "none".
        appendCategoryToStringBuilder(unknownUsersInGroups, "Unknown Users", "Unknown users in group ", stringBuilder);
        appendCategoryToStringBuilder(missingUsersInGroups, "Missing Users", "Users missing in group ", stringBuilder);

        stringBuilder.append("User Profiles\n");
        appendCategoryToStringBuilder(unknownGroupsInUserProfiles, "Unknown Groups", "Unknown groups in user profile ", stringBuilder);
        appendCategoryToStringBuilder(missingGroupsInUserProfiles, "Missing Groups", "Groups missing in user profile ", stringBuilder);

        return stringBuilder.toString();
    }

    /** Appends one category of inconsistencies, or "none" if it is empty. */
    private static void appendCategoryToStringBuilder(SetMap<String, String> messageCategoryElements, String category,
                                                      String messagePrefix, StringBuilder stringBuilder) {
        // For example, a group g with unknown users b and a gives the line "Unknown users in group
        // g: a, b" under the "Unknown Users" heading.
        stringBuilder.append("\t").append(category).append("\n");

        // Keys and values are sorted so that the report is the same from run to run for the same
        // data.
        for(String key : CollectionUtils.sort(messageCategoryElements.getKeys())) {
            List<String> value = CollectionUtils.sort(messageCategoryElements.getCollection(key));
            stringBuilder.append("\t\t").append(messagePrefix).append(key).append(": ").append(StringUtils.concat(value, ", ")).append("\n");
        }

        // size counts keys, so zero means the category has no entries at all.
        if (messageCategoryElements.size() == 0) {
            stringBuilder.append("\t\tnone\n");
        }
    }

    /** Scan Group index for inconsistencies: Unknowns and missings */
    private void scanGroups(SetMap<String, String> missingGroupsInUserProfiles, SetMap<String, String> unknownUsersInGroups) {
        // A name listed in a group but absent from the user map is unknown; a known user whose
        // profile lacks the group is missing that group.
        for (Map.Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
            String groupName = group.getKey();
            for (String username : group.getValue().getUserNames()) {
                User user = userIndexEntries.get(username);
                if (user == null) {
                    // Example: group g lists x, and no user x exists, so x is added under g.
                    unknownUsersInGroups.add(groupName, username);
                } else if (!user.getGroupIds().contains(groupName)) {
                    // Example: group g lists user u, and u's groups do not contain g, so g is
                    // added under u.
                    missingGroupsInUserProfiles.add(username, groupName);
                }
            }
        }
    }

    /** Scan user index for inconsistencies: Unknowns and missings */
    private void scanUsers(
            SetMap<String, String> missingUsersInGroups,
            SetMap<String, String> unknownGroupsInUserProfiles) {
        // Works as the mirror of scanGroups: a group named in a profile but absent from the group
        // map is unknown, and an existing group that does not list the user is missing that user.
        for (Map.Entry<String, User> user : userIndexEntries.entrySet()) {
            String userName = user.getKey();
            for (String groupName : user.getValue().getGroupIds()) {
                UserGroup group = groupIndexEntries.get(groupName);
                if (group == null) {
                    unknownGroupsInUserProfiles.add(userName, groupName);
                } else if (!group.getUserNames().contains(userName)) {
                    // The key is the group, so fixInconsistentGroups can add every missing user to
                    // that group in one update.
                    missingUsersInGroups.add(groupName, userName);
                }
            }
        }
    }
}
