package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

/**
 * Determines the {@link UserPermissions} of users from the roles assigned to
 * them and their groups. Results are kept in the {@link PermissionCache}, which
 * is invalidated whenever permissions or groups change.
 */
public class UserPermissionsProvider {

	/** The index of the user groups. */
	private final UserGroupIndex userGroupIndex;

	/** The index of the roles and role assignments. */
	private final PermissionIndex permissionIndex;

	/** Access to the permission cache. */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Constructor. */
	public UserPermissionsProvider(UserGroupIndex userGroupIndex, PermissionIndex permissionIndex,
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.userGroupIndex = userGroupIndex;
		this.permissionIndex = permissionIndex;
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/**
	 * Returns the permissions of the given user. For a <code>null</code> user
	 * (anonymous access), no permission is granted.
	 */
	public UserPermissions getUserPermissions(User user) throws StorageException {
		if (user == null) {
			return new UserPermissions(null);
		}
		return permissionCacheAccess.getOrUpdate(cache -> {
			UserPermissions permissions = cache.getUserPermissions(user);
			if (permissions == null) {
				permissions = loadUserPermissions(user);
				cache.setUserPermissions(user, permissions);
			}
			return permissions;
		});
	}

	/** Loads the permissions of the user from the indexes. */
	private UserPermissions loadUserPermissions(User user) throws StorageException {
		ISubject userSubject = PermissionUtils.createSubject(ESubjectType.USER, user.getUsername());
		List<ISubject> subjects = new ArrayList<>();
		subjects.add(userSubject);
		for (UserGroup group : userGroupIndex.getGroupsForUser(user)) {
			subjects.add(PermissionUtils.createSubject(ESubjectType.GROUP, group.getName()));
		}

		RoleSchema roleSchema = permissionIndex.getRoleSchema();
		UserPermissions userPermissions = new UserPermissions(userSubject);
		for (SubjectRoleAssignments assignments : permissionIndex.getSubjectRoleAssignments(subjects)) {
			addPermissions(userPermissions, assignments, roleSchema);
		}
		return userPermissions;
	}

	/** Adds the permissions granted by the roles of the assignments. Unknown roles are ignored. */
	private static void addPermissions(UserPermissions userPermissions, SubjectRoleAssignments assignments,
			RoleSchema roleSchema) {
		for (String roleName : assignments.getGlobalRoleNames()) {
			GlobalRole role = roleSchema.getGlobalRole(roleName);
			if (role != null) {
				userPermissions.addGlobalPermissions(role.getPermissions());
			}
		}

		for (EBasicPermissionScope scope : EBasicPermissionScope.values()) {
			for (String roleName : assignments.getGlobalBasicRoles(scope)) {
				EBasicRole role = roleSchema.getBasicRole(roleName);
				if (role != null) {
					userPermissions.getBasicPermissions().addGlobalBasicPermission(scope, role);
				}
			}
			for (Map.Entry<String, Set<String>> entry : assignments.getBasicRoles(scope).entrySet()) {
				for (String roleName : entry.getValue()) {
					EBasicRole role = roleSchema.getBasicRole(roleName);
					if (role != null) {
						userPermissions.getBasicPermissions().addBasicPermission(scope, entry.getKey(), role);
					}
				}
			}
		}

		for (String roleName : assignments.getGlobalProjectRoles()) {
			ProjectRole role = roleSchema.getProjectRole(roleName);
			if (role != null) {
				userPermissions.getProjectPermissions().addGlobalProjectPermissions(role.getPermissions());
			}
		}
		for (Map.Entry<String, Set<String>> entry : assignments.getProjectRoles().entrySet()) {
			for (String roleName : entry.getValue()) {
				ProjectRole role = roleSchema.getProjectRole(roleName);
				if (role != null) {
					userPermissions.getProjectPermissions().addProjectPermissions(entry.getKey(),
							role.getPermissions());
				}
			}
		}
	}
}
