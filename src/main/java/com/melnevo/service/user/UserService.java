package com.melnevo.service.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.melnevo.service.permissions.PermissionFilterUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.SecurityUtils;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;

/**
 * User API: lists, reads, stores and deletes the users of the global {@link UserIndex}. Obtained through the
 * JAX-RS resource context (e.g. by {@link LegacyUserService}), which injects the service info.
 */
public class UserService extends ApiBase {

	/** Returns all users the current user may see, without authenticator internals. */
	public List<User> getAllUsers() throws StorageException {
		List<User> result = new ArrayList<>();
		for (User user : PermissionFilterUtils.getVisibleUsers(getPermissions(), openUserIndex())) {
			result.add(UserUtils.sanitizeUser(user));
		}
		return result;
	}

	/**
	 * Returns the user with the given name without authenticator internals, or {@code null} if there is none.
	 * The caller checks the view permission.
	 */
	public User getUser(String userName) throws StorageException {
		return UserUtils.sanitizeUser(openUserIndex().getValue(userName));
	}

	/**
	 * Creates or updates the user with the given name from the given data. Creating needs the global
	 * {@link EGlobalPermission#CREATE_USERS} permission (and makes the current user owner of the new user),
	 * updating the basic edit permission on the user. A given password replaces the stored one; without one an
	 * existing user keeps its authenticator.
	 */
	public void putUser(String userName, UserData userData) throws StorageException, ServiceException {
		if (userData == null || userName == null || userName.isEmpty()) {
			throw new BadRequestException("No user name given.");
		}
		if (UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(userName).matches()) {
			throw new BadRequestException("Invalid user name: " + userName);
		}

		UserIndex userIndex = openUserIndex();
		User existingUser = userIndex.getValue(userName);
		if (existingUser == null) {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
		} else {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.EDIT);
		}

		String authenticator;
		if (userData.password != null && !userData.password.isEmpty()) {
			authenticator = new HashedStoredPasswordAuthenticator().generateNewAuthenticator(userData.password);
		} else if (existingUser != null) {
			authenticator = existingUser.getAuthenticator();
		} else {
			throw new BadRequestException("A new user needs a password.");
		}

		User newUser = new User(userName, userData.firstName, userData.lastName, userData.emailAddress,
				authenticator);
		UserUtils.updateUserInIndex(userIndex, newUser, Optional.empty(), getServiceInfo().getMessageBroker());
		if (existingUser == null) {
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
					newUser.getUsername());
		}
	}

	/**
	 * Deletes the users with the given names (from their groups, sessions, access keys and role assignments).
	 * The caller checks the delete permissions.
	 * 
	 * @return an empty string if all users were deleted, otherwise one line for each name that was not found.
	 */
	public String deleteUsers(List<String> userNames) throws StorageException, ServiceException {
		UserIndex userIndex = openUserIndex();
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);

		StringBuilder problems = new StringBuilder();
		for (String userName : userNames) {
			User user = userIndex.getValue(userName);
			if (user == null) {
				problems.append("User ").append(userName).append(" does not exist.\n");
				continue;
			}
			if (user.getUsername().equals(getUser().getUsername())) {
				problems.append("User ").append(userName).append(" can't delete itself.\n");
				continue;
			}
			UserUtils.deleteUser(user, userIndex, groupIndex, sessionIndex, accessKeyIndex,
					getServiceInfo().getMessageBroker());
			removePermissions(user.getUsername());
		}
		return problems.toString();
	}

	/**
	 * Creates a new access key for the user with the given name, which REST clients send instead of the password with
	 * basic authentication, and returns it. Needs the basic edit permission on the user.
	 */
	public String createAccessKey(String userName) throws StorageException, ServiceException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.EDIT);
		User user = openUserIndex().getValue(userName);
		if (user == null) {
			throw new BadRequestException("User " + userName + " does not exist.");
		}
		String accessKey = SecurityUtils.getRandomString(32);
		openGlobalIndex(AccessKeyIndex.class, null).setValue(user.getUsername(), accessKey);
		AuthenticationRequestHandler.clearAccessTokenCache(getServiceInfo().getMessageBroker());
		return accessKey;
	}

	/** Removes the basic role assignments on the given user name. */
	private void removePermissions(String userName) throws StorageException, UnauthorizedException {
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(EBasicPermissionScope.USERS,
				userName);
	}

	/** Opens the global {@link UserIndex}. */
	private UserIndex openUserIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class, null);
	}

	/** The data of a user as sent by clients. */
	public static class UserData {

		/** The user name. */
		public String userName;

		/** The first name. */
		public String firstName;

		/** The last name. */
		public String lastName;

		/** The e-mail address. */
		public String emailAddress;

		/** The new password in plain text, or {@code null} to keep the stored one. */
		public String password;
	}
}
