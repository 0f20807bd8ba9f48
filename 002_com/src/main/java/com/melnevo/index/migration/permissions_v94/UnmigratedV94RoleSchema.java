package com.melnevo.index.migration.permissions_v94;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Manages the global and project roles.
 */
public class UnmigratedV94RoleSchema {

	/**
	 * Both maps are keyed by readable name. Neither ever holds the default role; getRoles adds it
	 * when returning roles.
	 */
	private final Map<String, UnmigratedV94ProjectRole> projectRolesByName;
	private final Map<String, UnmigratedV94GlobalRole> globalRolesByName;

	public UnmigratedV94RoleSchema() {
		projectRolesByName = new HashMap<>();
		globalRolesByName = new HashMap<>();
	}

	public Set<UnmigratedV94GlobalRole> getGlobalRoles() {
		return getRoles(globalRolesByName, UnmigratedV94DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/** @see #setRole(Map, String, UnmigratedV94IRole, String) */
	public void setGlobalRole(String oldRoleName, UnmigratedV94GlobalRole globalRole) throws StorageException {
		setRole(globalRolesByName, oldRoleName, globalRole, UnmigratedV94DefaultGlobalRoles.INSTANCE_ADMIN_ROLE_NAME);
	}

	/**
	 * Optionally renames a role and then sets it role in a map.
	 *
	 * @param rolesByName
	 *            the map containing the roles for a certain type
	 * @param oldRoleName
	 *            the old role's name (may be <code>null</code>). If supplied and different from the new role's name,
	 *            it needs to exist and is deleted after moving the role to it's new name. Otherwise, the role is only
	 *            added.
	 * @param role
	 *            the new role
	 * @param disallowedRoleName
	 *            the new role's name must not be equal to this name.
	 * @see #getRoles(Map, UnmigratedV94IRole)
	 */
	private static <V extends UnmigratedV94IRole<?>> void setRole(Map<String, V> rolesByName, String oldRoleName, V role,
			String disallowedRoleName) throws StorageException {
		// Validation runs before any map change, so an invalid role leaves the map untouched.
		validateRole(role);
		String roleName = role.getReadableName();
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		if (isRoleRename(oldRoleName, role)) {
			ensureRoleExists(rolesByName, oldRoleName);
			rolesByName.remove(oldRoleName);
		}

		// An existing role with the same name is replaced.
		rolesByName.put(roleName, role);
	}

	private static void ensureRoleNameAllowed(String roleName, String disallowedRoleName) throws StorageException {
		// Called on the constant name, so a null roleName gives false instead of an exception.
		if (disallowedRoleName.equals(roleName)) {
			throw new StorageException("Can't change role: " + disallowedRoleName);
		}
	}

	private static boolean isRoleRename(String oldRoleName, UnmigratedV94IRole<?> role) {
		// A null or empty old name, or one equal to the new name, means the role is only added or
		// replaced.
		return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName());
	}

	private static void ensureRoleExists(Map<String, ? extends UnmigratedV94IRole<?>> rolesByName, String roleName)
			throws StorageException {
		if (!rolesByName.containsKey(roleName)) {
			throw new StorageException("Role doesn't exist: " + roleName);
		}
	}

	private static void validateRole(UnmigratedV94IRole<?> role) throws StorageException {
		if (role == null) {
			throw new StorageException("Invalid role null");
		}

		if (role.getReadableName() == null) {
			throw new StorageException("Role is missing a readable name.");
		}
		if (role.getDescription() == null) {
			throw new StorageException("Role is missing a description.");
		}
		Set<?> permissions = role.getPermissions();
		// An empty permission set is rejected just like null.
		if (permissions == null || permissions.isEmpty()) {
			throw new StorageException("Role is missing permissions.");
		}
	}

	public Set<UnmigratedV94ProjectRole> getProjectRoles() {
		return getRoles(projectRolesByName, UnmigratedV94DefaultProjectRoles.PROJECT_ADMIN);
	}

	/** @see #setRole(Map, String, UnmigratedV94IRole, String) */
	public void setProjectRole(String oldRoleName, UnmigratedV94ProjectRole projectRole) throws StorageException {
		setRole(projectRolesByName, oldRoleName, projectRole, UnmigratedV94DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME);
	}

	/**
	 * Returns a set containing the roles from the map combined with the default role.
	 *
	 * @param rolesByName
	 *            the map containing the roles for a certain type
	 * @param fixedRole
	 *            the default role
	 */
	private static <V extends UnmigratedV94IRole<?>> Set<V> getRoles(Map<String, V> rolesByName, V fixedRole) {
		Collection<V> dynamicRoles = rolesByName.values();
		// One extra slot for the fixed role, which is added last. A stored role with the same name
		// cannot be present, because setRole rejects that name.
		Set<V> result = new HashSet<>(dynamicRoles.size() + 1);
		result.addAll(dynamicRoles);
		result.add(fixedRole);
		return result;
	}

}
