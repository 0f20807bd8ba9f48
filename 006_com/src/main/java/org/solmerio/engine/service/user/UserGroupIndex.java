package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Global index that stores configured user groups. */
@Index(name = UserGroupIndex.INDEX_NAME, options = EStorageOption.BACKUP)
@IndexWithCache(PermissionCache.class)
public class UserGroupIndex extends SerializationBasedValueIndexBase<UserGroup> implements IGlobalIndex {
	/** Name of the index, also used in the {@link Index} annotation. */
	public static final String INDEX_NAME = "user-groups";

	/** Cache access used to invalidate the permission cache. */
	private final SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess;

	/** Constructor. */
	public UserGroupIndex(IStore store, SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess) {
		super(store);
		this.synchronizedCacheAccess = synchronizedCacheAccess;
	}

	/** Returns all known user groups where the given user is a member. */
	public List<UserGroup> getGroupsForUser(User user) throws StorageException {
		// Group ids in a profile may name groups that no longer exist. Their null entries are
		// filtered out below, so the result can be shorter than the id list.
		List<String> groupIds = new ArrayList<>(user.getGroupIds());
		List<UserGroup> groups = getValues(groupIds);
		return CollectionUtils.filter(groups, Objects::nonNull);
	}

	/**
	 * Runs after every write so that the permission cache never serves memberships older than the
	 * stored groups.
	 */
	private void invalidateCaches(String reason) {
		synchronizedCacheAccess.invalidate(reason);
	}

	/** Replaces a single group in the index. */
	public void setGroup(UserGroup group) throws StorageException {
		// Delegates so that a single write also goes through the cache invalidation in setGroups.
		setGroups(Collections.singletonList(group));

	}

	/** Stores the given group under its name, replacing a stored group of the same name (see {@link #setGroup}). */
	public void put(UserGroup group) throws StorageException {
		setGroup(group);
	}

	/**
	 * Replaces multiple groups in one go. This method is more efficient than
	 * individual calls to {@link #setGroup(UserGroup)}.
	 */
	public void setGroups(List<UserGroup> groups) throws StorageException {
		PairList<String, UserGroup> keysAndValues = new PairList<>();
		// Groups are keyed by their name. A renamed group is therefore stored under a new key, and
		// the old entry stays until removeGroup is called.
		groups.forEach(group -> keysAndValues.add(group.getName(), group));
		// This must call the super implementation, because setValues in this class always throws.
		super.setValues(keysAndValues);
		invalidateCaches("Groups updated: " + keysAndValues.extractFirstList());
	}

	/**
	 * Removes a group.
	 *
	 * @param groupName
	 *            See {@link UserGroup#getName()}
	 */
	public void removeGroup(String groupName) throws StorageException {
		// This must call super for the same reason, since removeValue here throws.
		super.removeValue(groupName);
		invalidateCaches("Group removed: " + groupName);
	}

	/** Unsupported, use {@link #setGroup(UserGroup)} instead. */
	@Override
	public void setValue(String key, UserGroup value) {
		// The generic write methods throw so that every change goes through setGroups or
		// removeGroup, which invalidate the permission cache.
		throw new UnsupportedOperationException();
	}

	/** Unsupported, use {@link #setGroup(UserGroup)} instead. */
	@Override
	public void setOrMergeValue(String key, UserGroup value, BinaryOperator<UserGroup> mergeFunction) {
		throw new UnsupportedOperationException();
	}

	/** Unsupported, use {@link #setGroups(List)} instead. */
	public void setOrMergeValues(PairList<String, UserGroup> keysAndValues, BinaryOperator<UserGroup> mergeFunction) {
		throw new UnsupportedOperationException();
	}

	/** Unsupported, use {@link #removeGroup(String)} instead. */
	@Override
	public void removeValue(String key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unsupported, use {@link #setGroup(UserGroup)} or
	 * {@link #setGroups(List)} instead.
	 */
	@Override
	public void setValues(PairList<String, UserGroup> values) {
		throw new UnsupportedOperationException();
	}

	/** Unsupported, use {@link #removeGroup(String)} instead. */
	public void removeValues(Collection<String> keys) {
		throw new UnsupportedOperationException();

	}

	/** Unsupported, use {@link #removeGroup(String)} instead. */
	public void removeEntriesStartingWith(List<String> prefixes) {
		throw new UnsupportedOperationException();
	}

	/** Unsupported, use {@link #removeGroup(String)} instead. */
	public void removeAllEntries() {
		throw new UnsupportedOperationException();
	}
}
