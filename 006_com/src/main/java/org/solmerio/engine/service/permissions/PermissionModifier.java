/*
 * Guards every change to roles and role assignments: each public method first checks the current
 * user's permission through UserPermissions, which throws UnauthorizedException when it is
 * missing, and only then writes through PermissionIndex. Changes to one project or instance need
 * EDIT_ROLES on it, changes to global assignments need the global EDIT_GLOBAL_ROLES, and editing
 * or removing role definitions needs the global EDIT_ROLES. ProjectIndex is used only to resolve a
 * project id or alias in project permission checks.
 */
package org.solmerio.engine.service.permissions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A class which wraps the user permissions and provides the operations to modify permissions.
 */
public class PermissionModifier {

	/**
	 * Store the role definitions and assignments are written to.
	 */
	private final PermissionIndex permissionIndex;

	private final ProjectIndex projectIndex;

	/**
	 * Permissions of the current user, used for every check before a write.
	 */
	private final UserPermissions userPermissions;

	public PermissionModifier(ProjectIndex projectIndex, PermissionIndex permissionIndex,
							   UserPermissions userPermissions) {
		this.permissionIndex = permissionIndex;
		this.userPermissions = userPermissions;
		this.projectIndex = projectIndex;
	}

	/**
	 * Makes the current user the owner of an instance with a basic permission
	 * scope.
	 */
	public void makeCurrentUserOwner(EBasicPermissionScope permissionScope, String instanceId) throws StorageException, UnauthorizedException {
		// The required global permission is the scope's own create permission, so ownership is
		// granted only to users allowed to create instances in that scope.
		userPermissions.checkGlobalPermission(permissionScope.createPermission);
		permissionIndex.makeOwner(userPermissions.getLoggedInUserChecked(), permissionScope, instanceId);
	}

	/** Makes the current user project admin for the given project. */
	public void makeCurrentUserProjectAdmin(ProjectInfo projectInfo) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		permissionIndex.makeProjectAdmin(userPermissions.getLoggedInUserChecked(), projectInfo);
	}

	/** Changes user assignments to global roles. */
	public void changeGlobalRoleAssignments(RoleChange change) throws StorageException, UnauthorizedException {
		// An empty change returns before the permission check, so a no-op never throws
		// UnauthorizedException, even without EDIT_GLOBAL_ROLES.
		if (!change.hasChange()) {
			return;
		}
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeGlobalRoleAssignments(change);
	}

	/**
	 * Changes project role assignments according to the specified change object.
	 */
	public void changeProjectRoleAssignments(String projectIdOrAlias,
			RoleChange change) throws StorageException, UnauthorizedException {
		// A null id or alias is passed on as an empty Optional rather than as null.
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, Optional.ofNullable(projectIdOrAlias),
				EProjectPermission.EDIT_ROLES);
		permissionIndex.changeProjectRoleAssignments(projectIdOrAlias, change);
	}

	/**
	 * Changes the global project role assignments according to the specified
	 * change object.
	 */
	public void changeProjectRoleAssignments(
			RoleChange change) throws StorageException, UnauthorizedException {
		// Global project role assignments need the global EDIT_GLOBAL_ROLES instead of a
		// per-project permission.
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeGlobalProjectRoleAssignments(change);
	}

	/**
	 * Changes basic permission role assignments.
	 */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, String instanceId,
			RoleChange change) throws StorageException, UnauthorizedException {
		userPermissions.getBasicPermissions().checkBasicPermission(permissionScope, instanceId, EBasicPermission.EDIT_ROLES);
		permissionIndex.changeBasicRoleAssignments(permissionScope, instanceId, change);
	}

	/**
	 * Changes global basic permission role assignments.
	 */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope,
			RoleChange change) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeGlobalBasicRoleAssignments(permissionScope, change);
	}

	/** Removes all non-global basic permission assignments of a specific instance. */
	public void removeBasicRoleInstanceAssignments(EBasicPermissionScope permissionScope, String instanceId) throws StorageException, UnauthorizedException {
		// Global assignments show up in the instance's list but are kept; only assignments with
		// isGlobal false are collected.
		Set<RoleAssignment> removedRoles = new HashSet<>();
		Set<RoleAssignmentWithGlobalInfo> roles = permissionIndex.getBasicRoles(permissionScope, instanceId);
		roles.forEach(role -> {
			if (!role.isGlobal) {
				removedRoles.add(role);
			}
		});
		// The permission check happens inside changeBasicRoleAssignments, after the assignments
		// have been read, and the change is built from an empty set plus the collected
		// assignments.
		changeBasicRoleAssignments(permissionScope, instanceId, new RoleChange(Collections.emptySet(), removedRoles));
	}

	/** Sets the global role. */
	public void setGlobalRole(GlobalRole globalRole, String oldGlobalRoleName) throws StorageException, UnauthorizedException {
		// Editing a role definition needs EDIT_ROLES; oldGlobalRoleName identifies the role being
		// replaced.
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.setGlobalRole(oldGlobalRoleName, globalRole);
	}

	/** Sets the project role. */
	public void setProjectRole(ProjectRole projectRole, String oldProjectRoleName) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.setProjectRole(oldProjectRoleName, projectRole);
	}

	/** Removes the global role. */
	public void removeGlobalRole(String globalRoleName) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeGlobalRole(globalRoleName);
	}

	/** Removes the project role. */
	public void removeProjectRole(String projectRoleName) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeProjectRole(projectRoleName);
	}

	/** Removes all role assignments of a project except for assignments of global roles. */
	public void removeAllProjectRoleAssignments(ProjectInfo project)
			throws UnauthorizedException, StorageException {
		// The alias is preferred as the project key; the id is used only when no alias is set.
		String idOrAlias = project.getAlias();
		if (idOrAlias == null) {
			idOrAlias = project.getId();
		}
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, Optional.ofNullable(idOrAlias),
				EProjectPermission.EDIT_ROLES);

		// Same filter as removeBasicRoleInstanceAssignments: assignments with isGlobal true stay.
		Set<RoleAssignmentWithGlobalInfo> roles = permissionIndex.getProjectRoles(idOrAlias);
		Set<RoleAssignment> removedRoles = new HashSet<>();
		for (RoleAssignmentWithGlobalInfo projectRole : roles) {
			if (!projectRole.isGlobal) {
				removedRoles.add(projectRole);
			}
		}
		RoleChange change = new RoleChange(CollectionUtils.emptySet(), removedRoles);
		// Writes directly to PermissionIndex instead of calling changeProjectRoleAssignments, so
		// the explicit check above is the only permission check.
		permissionIndex.changeProjectRoleAssignments(idOrAlias, change);
	}
}
