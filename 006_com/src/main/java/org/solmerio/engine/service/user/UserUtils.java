package org.solmerio.engine.service.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/**
 * Utility methods for handling users.
 */
public class UserUtils {

	/**
	 * Name of JVM property that enables forcibly creating the admin user. If enabled
	 * the admin user will be created even if there are already existing users.
	 */
	private static final String FORCE_ADMIN_CREATION_PROPERTY = "com.melnevo.dev.force-create-admin";

	/**
	 * Whether forced creation of the admin user is enabled.
	 */
	private static final boolean FORCE_ADMIN_CREATION = Boolean.getBoolean(FORCE_ADMIN_CREATION_PROPERTY);

	/** Name of the administrator group */
	public static final String ADMINISTRATOR_GROUP_NAME = "Administrators";

	/** The default administrator user name that should be used */
	public static final String ADMIN_USER_NAME = "admin";

	/** The default administrator user password that should be used */
	public static final String DEFAULT_ADMIN_USER_PASSWORD = "admin";

	/**
	 * Create the default admin user with a password of "admin".
	 * 
	 * @throws StorageException
	 */
	public static void createDefaultUser(StorageLayer storageLayer) throws StorageException {

		UserIndex userIndex = storageLayer.openGlobalIndex(UserIndex.class);
		UserGroupIndex groupIndex = storageLayer.openGlobalIndex(UserGroupIndex.class);
		PermissionIndex permissionIndex = storageLayer.openGlobalIndex(PermissionIndex.class);

		// Runs only on an empty user index unless the JVM property is set. When forced, it
		// replaces any stored admin user. This resets its password, and its group list then holds
		// only the admin group.
		if (!userIndex.getAllKeys().isEmpty() && !FORCE_ADMIN_CREATION) {
			// No need to forcibly create or set up any users
			return;
		}

		// create user
		String authenticatorDefinition = new HashedStoredPasswordAuthenticator().getAuthenticatorIdentifier() + ":"
				+ HashedStoredPasswordAuthenticator.hash(DEFAULT_ADMIN_USER_PASSWORD);
		// The authenticator is stored as "<identifier>:<hash>". The plain password is never
		// stored.
		User user = new User(ADMIN_USER_NAME, "Default", "Administrator", "", authenticatorDefinition);

		// create group
		UserGroup adminGroup = groupIndex.getValue(ADMINISTRATOR_GROUP_NAME);
		// An existing group is reused so that its other members are kept.
		if (adminGroup == null) {
			adminGroup = new UserGroup(ADMINISTRATOR_GROUP_NAME);
		}
		// Both sides are linked: the group lists the user and the user lists the group.
		adminGroup.addUser(user);
		user.addGroup(adminGroup);

		// Goes through setUser, so the licensed user limit check applies. A failure there aborts
		// before the group and the permissions are written.
		userIndex.setUser(user, storageLayer.getMessageBroker());
		groupIndex.setGroup(adminGroup);

		// create the default roles and ensure that the default admin group is allowed to do
		// anything
		PermissionUtils.createDefaultRoles(permissionIndex);
		// Roles are created first so that the admin permissions can be assigned to them.
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
	}

	/**
	 * Create the default admin token with a password of "admin".
	 */
	public static void createDefaultAdminToken(SchemaAwareStorageSystem storageSystem) throws StorageException {
		AccessKeyIndex accessKeyIndex = storageSystem.openGlobalIndex(AccessKeyIndex.class, null);
		// The key and the value are both "admin".
		accessKeyIndex.setValue(ADMIN_USER_NAME, ADMIN_USER_NAME);
	}

	/**
	 * Adds or updates a {@link User} in the database, while making sure that
	 * old/potentially not yet set fields on the give {@link User} are set based on
	 * already existing data in the database.
	 * 
	 * @throws StorageException
	 * @param additionalDetailsToClear Key of additionalDetails that should be
	 *                                 cleared
	 */
	public static void updateUserInIndex(UserIndex userIndex, User newUser, Optional<String> additionalDetailsToClear,
			IMessageBroker messageBroker) throws StorageException {
		// Lookup is case-insensitive through the UserIndex override.
		User existingUser = userIndex.getValue(newUser.getUsername());

		// Take over the data kept from the existing user
		if (existingUser != null) {
			// These stored fields replace whatever newUser carries for them.
			newUser.setGravatarHash(existingUser.getGravatarHash());
			newUser.setGroupIds(existingUser.getGroupIds());
			newUser.setAliases(existingUser.getAliases());
			newUser.setUsesGravatar(existingUser.usesGravatar());

			HashMap<String, String> mapCopy = existingUser.getAdditionalDetailsMap();
			// Only the one named key is dropped. The remaining stored details are then merged in,
			// and on equal keys they override newUser's entries.
			additionalDetailsToClear.ifPresent(mapCopy::remove);
			newUser.getAdditionalDetailsMap().putAll(mapCopy);
		}

		userIndex.setUser(newUser, messageBroker);
	}

	/**
	 * Call this method when sending a user object to the client. This method will
	 * remove sensitive information that must not be leaked.
	 * 
	 * @return The given user object with sensitive information removed, or
	 *         {@code null} if the given user is {@code null}.
	 */
	public static User sanitizeUser(User user) {
		// Null is passed through, so callers can sanitize the result of a lookup directly.
		if (user == null) {
			return null;
		}
		preventAuthLeakage(user);

		return user;
	}

	/**
	 * Prevents authenticator internals from leaking, e.g., password hashes.
	 */
	private static void preventAuthLeakage(User user) {
		// The given object is modified and returned, not copied. A sanitized user must not be
		// written back to the index.
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
	}

	/**
	 * Deletes a user from all groups and the user database.
	 * 
	 * @throws StorageException
	 */
	public static void deleteUser(User invalidUser, UserIndex userIndex, UserGroupIndex userGroupIndex,
			SessionIndex sessionIndex, AccessKeyIndex accessKeyIndex, IMessageBroker messageBroker)
			throws StorageException {
		// Group links and tokens are removed first. The user record goes last, and that step also
		// clears the caches.
		UserGroupUtils.removeFromAllGroups(invalidUser, userGroupIndex, messageBroker);
		sessionIndex.removeTokensForUsers(Collections.singletonList(invalidUser.getUsername()));
		accessKeyIndex.removeValue(invalidUser.getUsername());
		userIndex.removeUser(invalidUser.getUsername(), messageBroker);
	}
}
