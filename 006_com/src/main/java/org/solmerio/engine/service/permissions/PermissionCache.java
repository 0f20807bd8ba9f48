package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.service.shared.data.User;

/**
 * A cache for loaded permissions.
 */
public class PermissionCache extends StorageCacheBase {

	/** Cached values for when the permissions have actually been loaded. */
	private final Map<String, UserPermissions> userPermissionsByUsername = new HashMap<>();

	/** Returns the cached authentication info, if available, or null otherwise. */
	UserPermissions getUserPermissions(User user) {
		// This returns null when nothing is cached for the username. Entries are keyed by
		// username, so different User objects with the same name share one entry.
		return userPermissionsByUsername.get(user.getUsername());
	}

	/** Stores the given authentication info in the cache. */
	void setUserPermissions(User user, UserPermissions featureAccessInfo) {
		userPermissionsByUsername.put(user.getUsername(), featureAccessInfo);
	}

	/** Clears all cached permissions. */
	public synchronized void invalidateThreadSafe() {
		// This empties the whole cache. Permissions for every user have to be loaded again
		// afterwards.
		userPermissionsByUsername.clear();
	}
}
