package org.solmerio.engine.service.permissions.data;

import java.util.Map;

import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This class encapsulates changed global permissions.
 */
@ExportToJavaScript
public class GlobalRoleChanges {

	/**
	 * The changes to the mapping of roles to users.
	 */
	public final RoleChange globalRolesChange;

	/**
	 * The changes to which roles can be assigned as default to which users.
	 */
	public final RoleChange globalProjectRolesChange;

	/**
	 * The changes to the mapping of roles to users for basic role permissions.
	 */
	public final Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope;

	/**
	 * The three arguments are stored exactly as passed, with no copying and no null check. The map
	 * is not copied, so later changes the caller makes to it show through this object.
	 */
	public GlobalRoleChanges(RoleChange globalRolesChange, RoleChange globalProjectRolesChange,
			Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope) {
		this.globalRolesChange = globalRolesChange;
		this.globalProjectRolesChange = globalProjectRolesChange;
		this.globalBasicRoleChangesByScope = globalBasicRoleChangesByScope;
	}

}
