/*
 * Compares the stored users with the stored user groups in both directions, then reports
 * memberships that one side records and the other lacks, and optionally repairs them. process
 * loads both global indices into maps and runs scanGroups and scanUsers to fill four name-to-names
 * ListMaps. Only when the resolve parameter is true does it rewrite the affected user profiles and
 * groups from those maps. The same four maps feed the text report. Groups whose authentication
 * tool is not MELNEVO are reported but not rewritten.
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A debug service to detect separately-maintained users-groups and users-membership-lists getting inconsistent.
 */
@ASolmeRioService(id = "debug-user-group-mapping", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Fixes inconsistent mapping of users to groups and vice versa. "
		+ "This does not change permissions of users or groups. The service only adds missing group-memberships "
		+ "to user profiles and missing users to groups. "
		+ "This service is not guarded against concurrent changes to user profiles or groups!")
@ASolmeRioServiceParameterDoc(name = UserGroupMappingDebugService.RESOLVE_INCONSISTENCIES_PARAMETER_NAME, description = "If set to true the inconsistencies are fixed (otherwise, nothing is changed).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns inconsistent user-group mappings and fixes them iff parameter resolveInconsistencies is set.", returnValue = "inconsistent mappings")
public class UserGroupMappingDebugService extends
		SolmeRioServiceBase {

	/** The parameter used to specify if anything should be changed or not. */
	static final String RESOLVE_INCONSISTENCIES_PARAMETER_NAME = "resolveInconsistencies";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The access check runs first, so it applies before either index is opened or read.
		getPermissions().checkAccessAdministrativeServices();

		UserIndex userIndex;
		UserGroupIndex groupIndex;
		try {
			// A StorageException from opening either index is wrapped as an
			// InternalServiceException; storage failures in later reads or writes propagate from
			// process as StorageException.
			userIndex = openGlobalIndex(UserIndex.class, null);
			groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		} catch (StorageException e) {
			throw new InternalServiceException("Could not load indices", e);
		}

		// Both indices are read whole, so the scans and the fixes all work on this one in-memory
		// snapshot rather than re-reading the store.
		Map<String, UserGroup> groupIndexEntries = groupIndex.getAllEntries()
				.toMap();
		Map<String, User> userIndexEntries = userIndex.getAllEntries().toMap();

		// Filled by scanGroups: unknownUsersInGroups is keyed by group name,
		// missingGroupsInUserProfiles by user name.
		ListMap<String, String> unknownUsersInGroups = new ListMap<>();
		ListMap<String, String> missingGroupsInUserProfiles = new ListMap<>();
		scanGroups(userIndexEntries, groupIndexEntries,
				missingGroupsInUserProfiles, unknownUsersInGroups);

		// Filled by scanUsers: missingUsersInGroups is keyed by group name,
		// unknownGroupsInUserProfiles by user name.
		ListMap<String, String> missingUsersInGroups = new ListMap<>();
		ListMap<String, String> unknownGroupsInUserProfiles = new ListMap<>();
		scanUsers(userIndexEntries, groupIndexEntries, missingUsersInGroups,
				unknownGroupsInUserProfiles);

		List<String> messages = new ArrayList<>();
		if (query.getBooleanParameter(RESOLVE_INCONSISTENCIES_PARAMETER_NAME,
				false)) {
			// User profiles are written before groups; if that write throws, process exits before
			// any group is changed.
			fixInconsistentUserProfiles(unknownGroupsInUserProfiles,
					missingGroupsInUserProfiles, userIndex, userIndexEntries);
			// Only the group fix yields messages, one for each group it had to skip.
			messages.addAll(fixInconsistentGroups(unknownUsersInGroups,
					missingUsersInGroups, groupIndex, groupIndexEntries));
		}

		// The report is built from the maps filled before any fix, so after a resolving run it
		// still lists the issues that were just fixed; the message list is empty when not
		// resolving.
		return createTextResult(generateResultMessage(unknownUsersInGroups,
				missingUsersInGroups, unknownGroupsInUserProfiles,
				missingGroupsInUserProfiles) + "\n\n"
				+ StringUtils.concat(messages, "\n"));
	}

	/** Fixes users profiles if they lack group memberships or entries are groups that do not exist. */
	private void fixInconsistentUserProfiles(
			ListMap<String, String> toRemove,
			ListMap<String, String> toAdd, UserIndex userIndex,
			Map<String, User> userIndexEntries) throws StorageException {
		// Every user key in either map was found in userIndexEntries during scanning, so the
		// lookup below returns a user.
		List<User> changedUsers = new ArrayList<>();
		for (String userName : CollectionUtils.unionSet(toRemove.getKeys(),
				toAdd.getKeys())) {
			User user = userIndexEntries.get(userName);
			// Example: profile groups {a, b}, toRemove [b] (no such group), toAdd [c] gives {a,
			// c}.
			Set<String> groupNames = new HashSet<>(user.getGroupIds());
			groupNames.removeAll(toRemove.getCollectionOrEmpty(userName));
			groupNames.addAll(toAdd.getCollectionOrEmpty(userName));
			user.setGroupIds(groupNames);
			changedUsers.add(user);
		}

		// setUsers lowercases keys, checks the user limit over these users plus all enabled ones,
		// and invalidates their session caches. If the limit check fails it throws
		// StorageException before storing anything.
		userIndex.setUsers(changedUsers, getServiceInfo().getMessageBroker());
	}

	/** Fixes the groups if they lack users that have this group in their user profile or entries are users that do not exist. */
	private static List<String> fixInconsistentGroups(
			ListMap<String, String> toRemove,
			ListMap<String, String> toAdd, UserGroupIndex groupIndex,
			Map<String, UserGroup> groupIndexEntries) throws StorageException {
		List<String> messages = new ArrayList<>();
		PairList<String, UserGroup> changes = new PairList<>();
		// Every group key in either map came from groupIndexEntries, so the lookup below returns a
		// group.
		for (String groupName : CollectionUtils.unionSet(toRemove.getKeys(),
				toAdd.getKeys())) {
			UserGroup group = groupIndexEntries.get(groupName);
			// A skipped group keeps its inconsistency, so a later run reports it again.
			if (group.getAuthenticationTool() != EAuthenticationTool.MELNEVO) {
				messages.add("Could not change group " + groupName
						+ " since it is not maintained in melnevo but in "
						+ group.getAuthenticationTool());
				continue;
			}

			// Example: members {x, y}, toRemove [y] (no such user), toAdd [z] gives {x, z}.
			Set<String> userNames = new HashSet<>(group.getUserNames());
			userNames.removeAll(toRemove.getCollectionOrEmpty(groupName));
			userNames.addAll(toAdd.getCollectionOrEmpty(groupName));
			group.setUserNames(userNames);
			changes.add(groupName, group);
		}
		// Skipped groups are not in changes, so only groups of the MELNEVO tool are written.
		groupIndex.setValues(changes);

		return messages;
	}

	/** Generates a readable message from the inconsistencies found. */
	private static String generateResultMessage(
			ListMap<String, String> unknownUsersInGroups,
			ListMap<String, String> missingUsersInGroups,
			ListMap<String, String> unknownGroupsInUserProfiles,
			ListMap<String, String> missingGroupsInUserProfiles) {
		StringBuilder stringBuilder = new StringBuilder();

		// The issue total sums the value counts of all four categories.
		int numIssues = unknownUsersInGroups.getValueCount()
				+ missingUsersInGroups.getValueCount()
				+ unknownGroupsInUserProfiles.getValueCount()
				+ missingGroupsInUserProfiles.getValueCount();
		// The hint is printed even when the parameter was set and the fixes were applied.
		stringBuilder.append("Found " + numIssues + " issues.\n"
				+ "Set the " + RESOLVE_INCONSISTENCIES_PARAMETER_NAME
				+ " parameter to true to automatically fix these issues.\n\n");

		stringBuilder.append("Groups\n");
		appendCategoryToStringBuilder(unknownUsersInGroups, "Unknown Users",
				"Unknown users in group ", stringBuilder);
		appendCategoryToStringBuilder(missingUsersInGroups, "Missing Users",
				"Users missing in group ", stringBuilder);

		stringBuilder.append("User Profiles\n");
		appendCategoryToStringBuilder(unknownGroupsInUserProfiles,
				"Unknown Groups", "Unknown groups in user profile ",
				stringBuilder);
		appendCategoryToStringBuilder(missingGroupsInUserProfiles,
				"Missing Groups", "Groups missing in user profile ",
				stringBuilder);
		return stringBuilder.toString();
	}

	/** Appends one category of findings, or "none" if it is empty. */
	private static void appendCategoryToStringBuilder(
			ListMap<String, String> messageCategoryElements, String category,
			String messagePrefix, StringBuilder stringBuilder) {
		stringBuilder.append("\t" + category + "\n");

		// One line per key, listing its names joined by commas.
		for (String key : messageCategoryElements.getKeys()) {
			List<String> value = messageCategoryElements.getCollection(key);
			stringBuilder.append("\t\t" + messagePrefix + key + ": "
					+ StringUtils.concat(value, ", ") + "\n");
		}

		// An empty category still gets its heading, followed by a single "none" line.
		if (messageCategoryElements.size() == 0) {
			stringBuilder.append("\t\tnone\n");
		}
	}

	/** Scans the groups for inconsistent references to users */
	private static void scanGroups(Map<String, User> userIndexEntries,
			Map<String, UserGroup> groupIndexEntries,
			ListMap<String, String> missingGroupsInUserProfiles,
			ListMap<String, String> unknownUsersInGroups) {
		// For each group member, a name absent from the user map is recorded as an unknown user of
		// that group. A name whose profile lacks the group is recorded as a group missing from
		// that profile.
		for (Map.Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			for (String username : group.getValue().getUserNames()) {
				User user = userIndexEntries.get(username);
				// The continue matters: without it, the profile check below would dereference a
				// null user.
				if (user == null) {
					unknownUsersInGroups.add(groupName, username);
					continue;
				}
				if (!user.getGroupIds().contains(groupName)) {
					missingGroupsInUserProfiles.add(username, groupName);
				}
			}
		}
	}

	/** Scans the users for inconsistent references to groups */
	private static void scanUsers(Map<String, User> userIndexEntries,
			Map<String, UserGroup> groupIndexEntries,
			ListMap<String, String> missingUsersInGroups,
			ListMap<String, String> unknownGroupsInUserProfiles) {
		// This mirrors scanGroups from the profile side. A group id absent from the group map is
		// recorded as unknown for that user, and an existing group that does not list the user is
		// recorded as missing that user.
		for (Map.Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			for (String groupName : user.getValue().getGroupIds()) {
				UserGroup group = groupIndexEntries.get(groupName);
				// The continue skips the membership check, which needs an existing group.
				if (group == null) {
					unknownGroupsInUserProfiles.add(userName, groupName);
					continue;
				}
				if (!group.getUserNames().contains(userName)) {
					missingUsersInGroups.add(groupName, userName);
				}
			}
		}
	}

}
