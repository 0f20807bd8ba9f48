package org.solmerio.engine.service.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.usage_data.CommitterDisplayName;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Resolves user aliases for a given user index. Can also be used to check for an alias or username whether the user
 * exists.
 */
public class UserAliasLookup {
	// Map that contains all users (lowercase)
	private final Map<String, User> allUsers;

	// Lookup to resolve a given identifier (username or alias) to a user (lowercase)
	private final Map<String, User> aliasLookup;

	/** Constructor. */
	private UserAliasLookup(Map<String, User> allUsers, Map<String, User> aliasLookup) {
		this.allUsers = allUsers;
		this.aliasLookup = aliasLookup;
	}

	/**
	 * Resolves the given identifier (username or alias) and returns the resolved user or null if the given identifier
	 * was not found by username or alias. Case is not considered in the username or alias. If the given identifier was
	 * not found in the user index but contains a backslash, the first part (domain) is split from the string and
	 * resolving is tried again for the username part without the domain.
	 */
	public User resolveAliasToUser(String alias) {
		// A null alias throws a NullPointerException here.
		String normalizedAlias = normalizeUsername(alias);

		// Usernames are checked before aliases, so if one user's alias equals another user's
		// username (ignoring case), the username owner wins.
		if (allUsers.containsKey(normalizedAlias)) {
			return allUsers.get(normalizedAlias);
		}

		if (aliasLookup.containsKey(normalizedAlias)) {
			return aliasLookup.get(normalizedAlias);
		}

		// Alias was not found - try without domain (might have been given in default format "domain\\user")
		int indexOfBackslash = alias.indexOf('\\');
		// Each retry drops everything up to the first backslash. For example, "corp\sub\jdoe"
		// tries "sub\jdoe" and then "jdoe". The string gets shorter each time, so the recursion
		// ends.
		if (indexOfBackslash != -1) {
			alias = alias.substring(indexOfBackslash + 1);
			return resolveAliasToUser(alias);
		}

		return null;
	}

	/**
	 * Resolves the given identifier like {@link #resolveAliasToUser(String)} and removes sensitive information from the
	 * resolved user, so that it can be sent to the client. Returns null if the identifier is null or no user was found.
	 */
	public User resolveUserAndSanitize(String alias) {
		if (alias == null) {
			return null;
		}
		return UserUtils.sanitizeUser(resolveAliasToUser(alias));
	}

	/**
	 * Resolves the given alias. Checks if the alias exists in the lookup. Case is not respected.
	 *
	 * @return the resolved name from the matching user. If no user exists for an alias, the given alias is returned
	 *         without case changes.
	 */
	public String resolveAlias(String alias) {
		User resolvedUser = resolveAliasToUser(alias);
		if (resolvedUser != null) {
			return resolvedUser.getUsername();
		}
		// An unresolved alias is returned exactly as given, not lowercased.
		return alias;
	}

	/**
	 * Resolves the given alias. Checks if the alias exists in the lookup.
	 *
	 * @return the full name of the resolved user or the original string if no user was found.
	 */
	public String resolveAliasToFullName(String alias) {
		User resolvedUser = resolveAliasToUser(alias);
		if (resolvedUser == null) {
			return alias;
		}
		return resolvedUser.getFullName();
	}

	/**
	 * Resolves the given identifier (username or alias) to the username of the matching user, like
	 * {@link #resolveAlias(String)}.
	 *
	 * @return the username of the resolved user or the given identifier unchanged if no user was found.
	 */
	public String resolveUsername(String alias) {
		return resolveAlias(alias);
	}

	/**
	 * Resolves the given identifier (username or alias) to the display name of a committer. If a user is found, the
	 * result holds the user's username, full name and aliases. Otherwise the result holds only the given identifier
	 * as its alias, with empty username and full name.
	 */
	public CommitterDisplayName resolveUsernameToCommitter(String alias) {
		User resolvedUser = resolveAliasToUser(alias);
		if (resolvedUser == null) {
			return new CommitterDisplayName(Collections.singletonList(alias));
		}
		return new CommitterDisplayName(resolvedUser.getUsername(), resolvedUser.getFullName(),
				resolvedUser.getAliases());
	}

	/**
	 * Creates an instance. Reads the user index from the given global storage system.
	 */
	public static UserAliasLookup createInstance(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The maps are filled once, so users or aliases added to the index later are not resolved
		// by this instance.
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);

		List<User> users = userIndex.getAllEntries().extractSecondList();
		Map<String, User> aliasLookup = new HashMap<>();
		Map<String, User> allUsers = new HashMap<>();

		for (User user : users) {
			allUsers.put(normalizeUsername(user.getUsername()), user);

			for (String userAlias : user.getAliases()) {
				// If two users share an alias (ignoring case), the one iterated later overwrites
				// the earlier entry. Usernames that differ only in case behave the same way in
				// allUsers.
				aliasLookup.put(normalizeUsername(userAlias), user);
			}
		}

		return new UserAliasLookup(allUsers, aliasLookup);
	}

	/** Turn username to lowercase **/
	private static String normalizeUsername(String username) {
		// Stored keys and queried identifiers both pass through here, so every lookup compares
		// them in the same case.
		return username.toLowerCase();
	}
}
