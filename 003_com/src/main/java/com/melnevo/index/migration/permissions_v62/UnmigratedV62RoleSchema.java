package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Defines the possible roles that can be assigned to users for specific projects.
 */
public class UnmigratedV62RoleSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is filled once per class load, shared by all schemas and not part of a
	 * serialized schema.
	 */
	private static final Map<String, UnmigratedV62EBasicRole> BASIC_ROLES = new HashMap<>();

	private final Map<String, UnmigratedV62ProjectRole> projectRolesByName = new HashMap<>();
	private final Map<String, UnmigratedV62GlobalRole> globalRolesByName = new HashMap<>();

	static {
		// Keyed by readable name, so if two basic roles shared one, the later one in enum order
		// would win.
		Arrays.stream(UnmigratedV62EBasicRole.values())
				.forEach(role -> BASIC_ROLES.put(role.getReadableName(), role));
	}

	/**
	 * Returns the basic role with the given name or <code>null</code> if no such
	 * role exists.
	 */
	public UnmigratedV62EBasicRole getBasicRole(String roleName) {
		// Unknown or null names give null, not an exception.
		return BASIC_ROLES.get(roleName);
	}

	/**
	 * Ensures that the role is valid and thus can safely be stored.
	 */
	private static void validateRole(UnmigratedV62IRole<?> role) throws StorageException {
		if (role == null) {
			throw new StorageException("Invalid role null");
		} else if (role.getReadableName() == null) {
			throw new StorageException("Role is missing a readable name.");
		} else if (role.getDescription() == null) {
			throw new StorageException("Role is missing a description.");
		} else {
			Set<?> permissions = role.getPermissions();
			// An empty set is rejected as well, so every stored role grants at least one
			// permission.
			if (permissions == null || permissions.isEmpty()) {
				throw new StorageException("Role is missing permissions.");
			}
		}
	}

	/** Returns the global role with the given name or null if no such role exists. */
	public UnmigratedV62GlobalRole getGlobalRole(String roleName) {
		// The fixed role is matched by its readable name before the map is consulted, so it is
		// always returned as the constant.
		return getRole(globalRolesByName, roleName, UnmigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/**
	 * Returns all global roles that can be assigned to groups, including the fixed
	 * instance admin role.
	 */
	public Set<UnmigratedV62GlobalRole> getGlobalRoles() {
		return getRoles(globalRolesByName, UnmigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/**
	 * Sets a global role, overwriting any role with the same name that exists.
	 */
	public void setGlobalRole(String oldRoleName, UnmigratedV62GlobalRole globalRole) throws StorageException {
		// This literal is the name that set and delete refuse; it is compared against the role's
		// readable name.
		setRole(globalRolesByName, oldRoleName, globalRole, "Instance Admin");
	}

	/**
	 * Deletes a global role. This does not delete any group assignments made on this
	 * role. Using this method to delete the fixed instance admin role results in an
	 * exception.
	 *
	 * @throws StorageException If the role does not exist.
	 */
	public void deleteGlobalRole(String roleName) throws StorageException {
		deleteRole(globalRolesByName, roleName, "Instance Admin");
	}

	/** Returns the project role with the given name or null if no such role exists. */
	public UnmigratedV62ProjectRole getProjectRole(String roleName) {
		return getRole(projectRolesByName, roleName, UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN);
	}

	/**
	 * Returns all project roles that can be assigned to users, including the fixed
	 * project admin role.
	 */
	public Set<UnmigratedV62ProjectRole> getProjectRoles() {
		return getRoles(projectRolesByName, UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN);
	}

	/**
	 * Sets a project role, overwriting any role with the same name that exists.
	 *
	 * @throws StorageException If the new role is invalid or tries to change the
	 *                          fixed project admin role.
	 */
	public void setProjectRole(String oldRoleName, UnmigratedV62ProjectRole projectRole) throws StorageException {
		setRole(projectRolesByName, oldRoleName, projectRole,
				"Project Administrator");
	}

	/**
	 * Removes a project role. This does not remove any user assignments made on this
	 * role. Using this method to delete the fixed project admin role results in an
	 * exception.
	 *
	 * @throws StorageException If the role does not exist.
	 */
	public void deleteProjectRole(String roleName) throws StorageException {
		deleteRole(projectRolesByName, roleName, "Project Administrator");
	}

	/**
	 * Removes a {@link UnmigratedV62IRole} from the given mapping.
	 *
	 * @param rolesByName Mapping from role names to their roles.
	 * @param roleName    Name of the role to be deleted.
	 * @throws StorageException If the role does not exist.
	 */
	private static void deleteRole(Map<String, ? extends UnmigratedV62IRole<?>> rolesByName, String roleName,
			String disallowedRoleName) throws StorageException {
		// The fixed-name check runs first, so deleting the fixed role reports "Can't change role"
		// rather than "doesn't exist".
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		ensureRoleExists(rolesByName, roleName);
		rolesByName.remove(roleName);
	}

	/**
	 * Returns a role from the given mapping. If the requested roleName corresponds
	 * to a fixed roles readable name that fixed role is returned.
	 *
	 * @param rolesByName Mapping from role names to their roles
	 * @param roleName    The role to be fetched
	 */
	private static <V extends UnmigratedV62IRole<?>> V getRole(Map<String, V> rolesByName, String roleName,
			V fixedRole) {
		// A null roleName does not match the fixed role and falls through to the map lookup, which
		// gives null.
		if (fixedRole.getReadableName().equals(roleName)) {
			return fixedRole;
		} else {
			return rolesByName.get(roleName);
		}
	}

	/**
	 * Returns a new set containing all roles of the given mapping plus the given
	 * fixed role.
	 */
	private static <V extends UnmigratedV62IRole<?>> Set<V> getRoles(Map<String, V> rolesByName, V fixedRole) {
		Collection<V> dynamicRoles = rolesByName.values();
		// Sized for the map's roles plus the fixed role. A new set is returned, so callers can
		// modify it without touching the map.
		Set<V> result = new HashSet<>(dynamicRoles.size() + 1);
		result.addAll(dynamicRoles);
		result.add(fixedRole);
		return result;
	}

	/**
	 * Provided that the the given role is valid this method set the role, overwriting
	 * all previous roles with the same name. Renaming roles in the process is
	 * supported.
	 *
	 * @param rolesByName Set of roles to work on.
	 * @param oldRoleName Name of the old role if role is renamed.
	 * @param role        The actual role.
	 * @throws StorageException If the role is invalid or corresponds to the
	 *                          disallowed fixed role.
	 */
	private static <V extends UnmigratedV62IRole<?>> void setRole(Map<String, V> rolesByName, String oldRoleName, V role,
			String disallowedRoleName) throws StorageException {
		// Validation runs before any map change, so an invalid role leaves the schema untouched.
		validateRole(role);
		String roleName = role.getReadableName();
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		boolean isRename = isRoleRename(oldRoleName, role);
		if (isRename) {
			// A rename requires the old name to exist, otherwise it throws before anything is
			// removed.
			ensureRoleExists(rolesByName, oldRoleName);
			rolesByName.remove(oldRoleName);
		}
		// put replaces any role already stored under the new name, including when a rename targets
		// an existing name.
		rolesByName.put(roleName, role);
	}

	/**
	 * Ensures, that a role is not one of the fixed roles, that can not be
	 * changed/deleted by users.
	 *
	 * @throws StorageException If the role corresponds to a fixed role.
	 */
	private static void ensureRoleNameAllowed(String roleName, String disallowedRoleName) throws StorageException {
		// Called on the disallowed name, so a null roleName gives false instead of a
		// NullPointerException.
		if (disallowedRoleName.equals(roleName)) {
			throw new StorageException("Can't change role: " + disallowedRoleName);
		}
	}

	/**
	 * Checks whether an old role name is given that differs from the name of the
	 * new role.
	 *
	 * @return True, if the operation is a rename, false otherwise.
	 */
	private static boolean isRoleRename(String oldRoleName, UnmigratedV62IRole<?> role) {
		// A null or empty old name, or one equal to the new name, is a plain set. Example: old
		// "Dev" with new "Developer" is a rename; old "" is not.
		return !(StringUtils.isEmpty(oldRoleName) || oldRoleName.equals(role.getReadableName()));
	}

	/**
	 * Ensures that the given role is in the set of roles.
	 *
	 * @throws StorageException If the role is not in the set.
	 */
	private static void ensureRoleExists(Map<String, ? extends UnmigratedV62IRole<?>> rolesByName, String roleName)
			throws StorageException {
		if (!rolesByName.containsKey(roleName)) {
			throw new StorageException("Role doesn't exist: " + roleName);
		}
	}
}
