/*
 * Stores users under lowercase usernames and keeps session and permission caches in step with
 * every write. Reads lowercase their keys or prefixes before calling the base index, so lookups
 * ignore case. The base index's generic write and remove methods are blocked here; writes go
 * through setUser, setUsers or setUsersWithoutUserLimitCheck, and removals through removeUser.
 * After storing or removing, each of these clears the affected users' session caches through the
 * message broker and invalidates the whole permission cache. Adding users can first be checked
 * against the licensed limit, which counts enabled stored users together with the names being
 * written.
 */
package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The index containing all information on {@link User}s and their groups.
 */
@Index(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
@IndexWithCache(PermissionCache.class)
public class UserIndex extends SerializationBasedValueIndexBase<User> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "users";

	/** Pattern for all invalid characters in usernames */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("\\s+.*|.*\\s|.*[#/,\\r\\n]+.*");

	/**
	 * The synchronized permission cache access.
	 */
	private final SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess;

	/**
	 * Constructor.
	 */
	public UserIndex(IStore store, SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess) {
		super(store);
		// Kept so that every user write or removal can invalidate the permission cache.
		this.synchronizedCacheAccess = synchronizedCacheAccess;
	}

	/**
	 * Returns the users of the given group.
	 * 
	 * @throws StorageException
	 */
	public List<User> getUsers(UserGroup group) throws StorageException {
		// The group's names are copied into a list; the getValues override below lowercases them,
		// so mixed-case names still resolve.
		return getValues(new ArrayList<>(group.getUserNames()));
	}

	@Override
	public User getValue(String key) throws StorageException {
		// Keys are stored lowercase, so a lookup for "Alice" finds the entry stored under "alice".
		return super.getValue(key.toLowerCase());
	}

	@Override
	public List<User> getValues(List<String> keys) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys));
	}

	@Override
	public List<User> getValues(List<String> keys, boolean forceExistence) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
	}

	@Override
	public void setValue(String key, User user) {
		// Direct writes would skip the key lowercasing and cache clearing that setUsers performs,
		// so this path always fails.
		CCSMAssert.fail("This method may not be called! Use setValue(User) instead.");
	}

	/**
	 * Clears all permission caches for a set of users. This needs to be invoked
	 * whenever user assignments or permissions change.
	 */
	private void clearCachesForUsers(List<String> users, IMessageBroker messageBroker, String reason) {
		// Session caches are invalidated only for the named users, and the broker carries the
		// invalidation to other nodes.
		AuthenticationRequestHandler.invalidateSessionCacheForUsers(users, messageBroker);

		// The permission cache is invalidated as a whole, whichever users changed; the reason
		// string only describes the change.
		synchronizedCacheAccess.invalidate(reason);
	}

	/**
	 * Adds or updates a given User
	 * 
	 * @throws StorageException
	 */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		setUsers(Collections.singletonList(user), messageBroker);
	}

	/**
	 * Adds or updated a collection of users.
	 * 
	 * @throws StorageException
	 */
	public void setUsers(List<User> users, IMessageBroker messageBroker) throws StorageException {
		setUsers(users, true, messageBroker);
	}

	/**
	 * Adds or updated a collection of users without checking the licensed user
	 * limit.
	 */
	public void setUsersWithoutUserLimitCheck(List<User> users, IMessageBroker messageBroker) throws StorageException {
		setUsers(users, false, messageBroker);
	}

	/** Adds or updated a collection of users. */
	private void setUsers(List<User> users, boolean performUserLimitCheck, IMessageBroker messageBroker)
			throws StorageException {
		// Each pair holds the lowercased key and the unchanged User object, so the stored User
		// keeps its original username case.
		PairList<String, User> lowerCaseCopy = new PairList<>();
		for (User user : users) {
			lowerCaseCopy.add(user.getUsername().toLowerCase(), user);
			// The pattern must match the whole name: leading whitespace, trailing whitespace, or
			// any of #, /, comma, CR or LF. A match only logs a warning, and the user is still
			// stored.
			if(USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches()){
				LogManager.getLogger().warn("User with invalid username entered in database: " + user.getUsername());
			}
			if(user.getAuthenticator() == null) {
				LogManager.getLogger().warn("User without authenticator entered in database: " + user.getUsername());
			}
		}

		List<String> lowerCaseUserNames = lowerCaseCopy.extractFirstList();
		// The union keeps a user who is both written and already stored from being counted twice.
		// Example: stored enabled users a, b and c plus written users B and d give {a, b, c, d},
		// so the count is 4. Written users count even if their authenticator does not allow login.
		Set<String> existingUsers = CollectionUtils.unionSet(lowerCaseUserNames, getEnabledUsers());
		if (performUserLimitCheck) {
			// Throws before anything is stored, so an over-limit batch writes none of its users.
			performUserLimitCheck(existingUsers.size());
		}

		// Calls the base class directly, because this class's setValues override always fails.
		super.setValues(lowerCaseCopy);
		// Caches are cleared only after the write, so reloaded entries come from the new data.
		clearCachesForUsers(lowerCaseUserNames, messageBroker, "Users set in UserIndex: " + lowerCaseUserNames);
	}

	/**
	 * Removes a user from the database
	 * 
	 * @throws StorageException
	 */
	public void removeUser(String username, IMessageBroker messageBroker) throws StorageException {
		// Lowercased to match the stored key; the base method is used because the removeValue
		// override always fails.
		super.removeValue(username.toLowerCase());
		clearCachesForUsers(Collections.singletonList(username), messageBroker, "User removed: " + username);
	}

	@Override
	public void removeValue(String key) {
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	public void removeValues(Collection<String> keys) {
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	@Override
	public void setValues(PairList<String, User> values) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	@Override
	public void setOrMergeValue(String key, User value, BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	public void setOrMergeValues(PairList<String, User> keysAndValues, BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	@Override
	public PairList<String, User> getEntriesStartingWith(String prefix) throws StorageException {
		// Stored keys are lowercase, so the prefix "Al" matches "alice".
		return super.getEntriesStartingWith(prefix.toLowerCase());
	}

	@Override
	public PairList<String, User> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		return super.getEntriesStartingWith(StringUtils.lowercaseList(prefixes));
	}

	/** Ensures we do not create more users than currently licensed */
	private static void performUserLimitCheck(int userCount) throws StorageException {
		// The license manager decides from the count alone; exceeding the limit surfaces as a
		// StorageException to callers of setUsers.
		if (LicenseManager.getInstance().isUserLimitExceeded(userCount)) {
			throw new StorageException("User limit exceeded");
		}
	}

	/**
	 * Gets the lower-case names of the enabled users (restricted by registered
	 * authenticators)
	 */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> enabledUsers = new HashSet<>();
		// Reads every stored user on each call, so the cost grows with the size of the index.
		List<User> users = getAllEntries().extractSecondList();
		for (User user : users) {
			// Only users whose authenticator currently allows login are counted as enabled.
			if (AuthenticationManager.getInstance().authenticatorAllowsLogin(user.getAuthenticator())) {
				enabledUsers.add(user.getUsername().toLowerCase());
			}
		}
		return enabledUsers;
	}

	/** Get the enable user count (restricted by registered authenticators) */
	public int getEnabledUserCount() throws StorageException {
		// The set holds lowercase names, so entries differing only in case count once.
		return getEnabledUsers().size();
	}

}
