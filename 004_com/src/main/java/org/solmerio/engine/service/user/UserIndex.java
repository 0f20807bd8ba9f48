package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A global index for storing {@link User}s. This class should be the only way
 * to interact with entities of type {@link User} that are persisted on the
 * server.
 */
@Index(name = "users",
		options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class UserIndex extends SerializationBasedValueIndexBase<User>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "users";

	/**
	 * Constructor.
	 */
	public UserIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns all users which belong to the supplied user group.
	 */
	public List<User> getUsers(UserGroup group) throws StorageException {
		return getValues(new ArrayList<>(group.getUserNames()));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The key is always internally converted to lower case.
	 */
	@Override
	public User getValue(String key) throws StorageException {
		// Lowercased so callers may pass a name in any case.
		return super.getValue(key.toLowerCase());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The keys are always internally converted to lower case.
	 */
	@Override
	public List<User> getValues(List<String> keys) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The keys are always internally converted to lower case.
	 */
	@Override
	public List<User> getValues(List<String> keys, boolean forceExistence)
			throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
	}

	/**
	 * Calling this method is forbidden: Use
	 * {@link #setUser(User, IMessageBroker)} instead!
	 */
	@Override
	public void setValue(String key, User value) {
		// Direct writes fail so that every write goes through setUsers, with its lowercasing,
		// limit check and cache invalidation.
		CCSMAssert.fail(
				"This method may not be called! Use setValue(User) instead.");
	}

	/** Invalidates the session caches of all provided users. */
	private static void clearCachesForUsers(List<String> users,
			IMessageBroker messageBroker) {
		AuthenticationRequestHandler.invalidateSessionCacheForUsers(users,
				messageBroker);
	}

	/**
	 * Sets or overwrites a user. The users username is used as key.
	 */
	public void setUser(User user, IMessageBroker messageBroker)
			throws StorageException {
		setUsers(Collections.singletonList(user), messageBroker);
	}

	/**
	 * Sets and overwrites a list of users.
	 */
	public void setUsers(List<User> users, IMessageBroker messageBroker)
			throws StorageException {
		PairList<String, User> copy = new PairList<>();
		for (User user : users) {
			// Keys are lowercased, matching every read override, so names differing only in case
			// share one entry.
			copy.add(user.getUsername().toLowerCase(), user);
		}
		List<String> usernames = copy.extractFirstList();

		// Users being written count as enabled even if their authenticator forbids login. Example:
		// with 10 enabled stored users, writing 2 new names checks 12, while rewriting one of the
		// 10 checks 10.
		Set<String> enabledUsers = CollectionUtils.unionSet(usernames,
				getEnabledUsers());
		// The check runs before the write. If the limit is exceeded, nothing is stored and no
		// cache is cleared.
		performUserLimitCheck(enabledUsers.size());

		super.setValues(copy);
		// Session caches are cleared only after a successful write, so running sessions pick up
		// the stored data.
		clearCachesForUsers(usernames, messageBroker);
	}

	/** Removes the user with the given ID. */
	public void removeUser(String username, IMessageBroker messageBroker)
			throws StorageException {
		// Lowercased to match the key used by setUsers and the cache entry for that user.
		super.removeValue(username.toLowerCase());
		AuthenticationRequestHandler.invalidateSessionCacheForUser(
				username.toLowerCase(), messageBroker);
	}

	/**
	 * Calling this method is forbidden: Use {@link #removeUser(String, IMessageBroker)} instead!
	 */
	@Override
	public void removeValue(String id) {
		CCSMAssert.fail(
				"This method may not be called! Use removeUser() instead.");
	}

	/**
	 * Calling this method is forbidden: Use {@link #removeUser(String, IMessageBroker)} instead!
	 */
	public void removeValues(Collection<String> keys) {
		CCSMAssert.fail(
				"This method may not be called! Use removeUser() instead.");
	}

	/**
	 * Calling this method is forbidden: Use {@link #setUser(User, IMessageBroker)} instead!
	 */
	@Override
	public void setValues(PairList<String, User> values) {
		CCSMAssert.fail(
				"This method may not be called! Use setUser() instead.");
	}

	/**
	 * Calling this method is forbidden: Use
	 * {@link #setUser(User, IMessageBroker)} instead!
	 */
	@Override
	public void setOrMergeValue(String id, User value,
			BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail(
				"This method may not be called! Use setUser() instead.");
	}

	/**
	 * Calling this method is forbidden: Use
	 * {@link #setUser(User, IMessageBroker)} instead!
	 */
	public void setOrMergeValues(PairList<String, User> keysAndValues,
			BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail(
				"This method may not be called! Use setUser() instead.");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The prefix is always internally converted to lower case.
	 */
	@Override
	public PairList<String, User> getEntriesStartingWith(String prefix)
			throws StorageException {
		return super.getEntriesStartingWith(prefix.toLowerCase());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The prefixes are always internally converted to lower case.
	 */
	@Override
	public PairList<String, User> getEntriesStartingWith(List<String> prefixes)
			throws StorageException {
		return super.getEntriesStartingWith(StringUtils.lowercaseList(prefixes));
	}

	/** Throws an exception if the given user count would exceed the user limit. */
	private static void performUserLimitCheck(int count)
			throws StorageException {
		if (LicenseManager.getInstance().isUserLimitExceeded(count)) {
			throw new StorageException(
					"User limit exceeded");
		}
	}

	/** Returns the lower-case names of all enabled users. */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> result = new HashSet<>();
		// Reads every stored user, so each setUsers call scans the whole index.
		List<User> users = getAllEntries().extractSecondList();
		for (User user : users) {
			if (AuthenticationManager.getInstance().authenticatorAllowsLogin(
					user.getAuthenticator())) {
				result.add(user.getUsername().toLowerCase());
			}
		}
		return result;
	}

	/** Returns the number of enabled users. */
	public int getEnabledUserCount() throws StorageException {
		return getEnabledUsers().size();
	}
}
