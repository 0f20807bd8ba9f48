package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Manages the definitions of the global and project roles by their readable
 * names. The fixed default roles (instance admin and project admin) are always
 * part of the schema and cannot be changed.
 */
public class RoleSchema implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The editable global roles by name (never holds the default role). */
	private final Map<String, GlobalRole> globalRolesByName = new HashMap<>();

	/** The editable project roles by name (never holds the default role). */
	private final Map<String, ProjectRole> projectRolesByName = new HashMap<>();

	/** Returns all global roles including the instance admin role. */
	public Set<GlobalRole> getGlobalRoles() {
		return getRoles(globalRolesByName, DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/** Returns all project roles including the project admin role. */
	public Set<ProjectRole> getProjectRoles() {
		return getRoles(projectRolesByName, DefaultProjectRoles.PROJECT_ADMIN);
	}

	/** Returns the global role with the given name or <code>null</code> if there is none. */
	public GlobalRole getGlobalRole(String roleName) {
		if (DefaultGlobalRoles.INSTANCE_ADMIN_ROLE_NAME.equals(roleName)) {
			return DefaultGlobalRoles.INSTANCE_ADMIN;
		}
		return globalRolesByName.get(roleName);
	}

	/** Returns the project role with the given name or <code>null</code> if there is none. */
	public ProjectRole getProjectRole(String roleName) {
		if (DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME.equals(roleName)) {
			return DefaultProjectRoles.PROJECT_ADMIN;
		}
		return projectRolesByName.get(roleName);
	}

	/** Returns the basic role with the given name or <code>null</code> if there is none. */
	public EBasicRole getBasicRole(String roleName) {
		for (EBasicRole role : EBasicRole.values()) {
			if (role.getReadableName().equals(roleName)) {
				return role;
			}
		}
		return null;
	}

	/**
	 * Sets (or renames, if the old name is given and differs) a global role.
	 * 
	 * @throws StorageException
	 *             if the role is invalid, the old role does not exist or the
	 *             role would replace the instance admin role.
	 */
	public void setGlobalRole(String oldRoleName, GlobalRole role) throws StorageException {
		setRole(globalRolesByName, oldRoleName, role, DefaultGlobalRoles.INSTANCE_ADMIN_ROLE_NAME);
	}

	/**
	 * Sets (or renames, if the old name is given and differs) a project role.
	 * 
	 * @throws StorageException
	 *             if the role is invalid, the old role does not exist or the
	 *             role would replace the project admin role.
	 */
	public void setProjectRole(String oldRoleName, ProjectRole role) throws StorageException {
		setRole(projectRolesByName, oldRoleName, role, DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME);
	}

	/** Deletes the global role with the given name. */
	public void deleteGlobalRole(String roleName) throws StorageException {
		deleteRole(globalRolesByName, roleName);
	}

	/** Deletes the project role with the given name. */
	public void deleteProjectRole(String roleName) throws StorageException {
		deleteRole(projectRolesByName, roleName);
	}

	/** Deletes the role with the given name from the map. */
	private static void deleteRole(Map<String, ?> rolesByName, String roleName) throws StorageException {
		if (rolesByName.remove(roleName) == null) {
			throw new StorageException("Role doesn't exist or can't be deleted: " + roleName);
		}
	}

	/** Validates the role, removes the old one on rename and stores the role under its name. */
	private static <V extends IRole<?>> void setRole(Map<String, V> rolesByName, String oldRoleName, V role,
			String fixedRoleName) throws StorageException {
		validateRole(role);
		if (fixedRoleName.equals(role.getReadableName()) || fixedRoleName.equals(oldRoleName)) {
			throw new StorageException("Can't change role: " + fixedRoleName);
		}
		if (!StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName())) {
			if (!rolesByName.containsKey(oldRoleName)) {
				throw new StorageException("Role doesn't exist: " + oldRoleName);
			}
			rolesByName.remove(oldRoleName);
		}
		rolesByName.put(role.getReadableName(), role);
	}

	/** Checks that the role has a name, a description and permissions. */
	private static void validateRole(IRole<?> role) throws StorageException {
		if (role == null) {
			throw new StorageException("Invalid role null");
		}
		if (role.getReadableName() == null) {
			throw new StorageException("Role is missing a readable name.");
		}
		if (role.getDescription() == null) {
			throw new StorageException("Role is missing a description.");
		}
		if (role.getPermissions() == null || role.getPermissions().isEmpty()) {
			throw new StorageException("Role is missing permissions.");
		}
	}

	/** Returns the roles of the map together with the fixed default role. */
	private static <V> Set<V> getRoles(Map<String, V> rolesByName, V fixedRole) {
		Set<V> result = new HashSet<>(rolesByName.values());
		result.add(fixedRole);
		return result;
	}
}
