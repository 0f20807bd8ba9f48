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
 * Java class holding the description of all available global roles and project
 * roles.
 */
public class MigratedV62RoleSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Basic roles by readable name. */
	private final static Map<String, MigratedV62EBasicRole> BASIC_ROLES = new HashMap<>();
	static {
		// This map is static, so it is built once from the enum and never serialized with a
		// schema. Example keys are "Viewer", "Editor" and "Owner".
		Arrays.stream(MigratedV62EBasicRole.values()).forEach(role -> BASIC_ROLES.put(role.getReadableName(), role));
	}

	/** Project roles by readable name. */
	private final Map<String, MigratedV62ProjectRole> projectRolesByName = new HashMap<>();

	/** Global roles by readable name. */
	private final Map<String, MigratedV62GlobalRole> globalRolesByName = new HashMap<>();

	/** Returns the basic role with the given name, or null if non-existent. */
	public MigratedV62EBasicRole getBasicRole(String roleName) {
		return BASIC_ROLES.get(roleName);
	}

	/** Validates the given role. */
	private static void validateRole(MigratedV62IRole<?> role) throws StorageException {
		// A role must have a non-null name, a non-null description and at least one permission. An
		// empty set fails just as null does.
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
		if (permissions != null && !permissions.isEmpty()) {
			return;
		}
		throw new StorageException("Role is missing permissions.");
	}

	/** Returns the global role with the given name, or null if non-existent. */
	public MigratedV62GlobalRole getGlobalRole(String roleName) {
		// The fixed role is checked before the map, so it wins over any map entry with the same
		// name.
		return getRole(globalRolesByName, roleName, MigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/** Returns all global roles. */
	public Set<MigratedV62GlobalRole> getGlobalRoles() {
		// The fixed role is always part of the result, even when no dynamic roles exist.
		return getRoles(globalRolesByName, MigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/**
	 * Adds the given global role or overrides it if it has the same name.
	 */
	public void setGlobalRole(String oldRoleName, MigratedV62GlobalRole globalRole) throws StorageException {
		// This literal blocks the name both for the new role name and, through deleteRole, for
		// deletion.
		setRole(globalRolesByName, oldRoleName, globalRole, "Instance Admin");
	}

	/** Removes the global role with the given name. */
	public void deleteGlobalRole(String roleName) throws StorageException {
		deleteRole(globalRolesByName, roleName, "Instance Admin");
	}

	/** Returns the project role with the given name, or null if non-existent. */
	public MigratedV62ProjectRole getProjectRole(String roleName) {
		return getRole(projectRolesByName, roleName, MigratedV62DefaultProjectRoles.PROJECT_ADMIN);
	}

	/** Returns all project roles. */
	public Set<MigratedV62ProjectRole> getProjectRoles() {
		return getRoles(projectRolesByName, MigratedV62DefaultProjectRoles.PROJECT_ADMIN);
	}

	/**
	 * Adds the given project role or overrides it if it has the same name.
	 */
	public void setProjectRole(String oldRoleName, MigratedV62ProjectRole projectRole) throws StorageException {
		setRole(projectRolesByName, oldRoleName, projectRole, "Project Administrator");
	}

	/** Removes the project role with the given name. */
	public void deleteProjectRole(String roleName) throws StorageException {
		deleteRole(projectRolesByName, roleName, "Project Administrator");
	}

	/** Deletes the given role. */
	private static void deleteRole(Map<String, ? extends MigratedV62IRole<?>> rolesByName, String roleName,
                                   String disallowedRoleName) throws StorageException {
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		ensureRoleExists(rolesByName, roleName);
		rolesByName.remove(roleName);
	}

	/** Provides access to the dynamic roles, using the fixed role with the same name if it exists. */
	private static <V extends MigratedV62IRole<?>> V getRole(Map<String, V> rolesByName, String roleName,
                                                               V fixedRole) {
		if (fixedRole.getReadableName().equals(roleName)) {
			return fixedRole;
		}
		return rolesByName.get(roleName);
	}

	/** Returns all roles. */
	private static <V extends MigratedV62IRole<?>> Set<V> getRoles(Map<String, V> rolesByName,
                                                                     V fixedRole) {
		Collection<V> dynamicRoles = rolesByName.values();
		// The extra slot in the capacity is for the fixed role.
		Set<V> result = new HashSet<>(dynamicRoles.size() + 1);
		result.addAll(dynamicRoles);
		result.add(fixedRole);
		return result;
	}

	/** Adds or modifies the given role. */
	private static <V extends MigratedV62IRole<?>> void setRole(Map<String, V> rolesByName,
                                                                  String oldRoleName, V role, String disallowedRoleName) throws StorageException {
		validateRole(role);
		String roleName = role.getReadableName();
		ensureRoleNameAllowed(roleName, disallowedRoleName);

		// On a rename the old entry must exist and is removed before the put. Renaming onto a name
		// that is already taken replaces that role.
		if (isRoleRename(oldRoleName, role)) {
			ensureRoleExists(rolesByName, oldRoleName);
			rolesByName.remove(oldRoleName);
		}

		rolesByName.put(roleName, role);
	}

	/** Makes sure that the given disallowed role can't be set as the name of a new or edited role. */
	private static void ensureRoleNameAllowed(String roleName, String disallowedRoleName)
            throws StorageException {
		// The call runs on the literal, so a null roleName just compares unequal.
		if (disallowedRoleName.equals(roleName)) {
			throw new StorageException("Can't change role: " + disallowedRoleName);
		}
	}

	/**
	 * Returns whether this is a role rename operation (i.e. an edit which involves an old role name)
	 */
	private static boolean isRoleRename(String oldRoleName, MigratedV62IRole<?> role) {
		// A null or empty oldRoleName means an add, and an unchanged name means an in-place edit.
		// Neither needs the old entry to exist.
		return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Throws an exception if no role with the given name exists.
	 */
	private static void ensureRoleExists(Map<String, ? extends MigratedV62IRole<?>> rolesByName,
                                         String roleName) throws StorageException {
		if (!rolesByName.containsKey(roleName)) {
			throw new StorageException("Role doesn't exist: " + roleName);
		}
	}
}
