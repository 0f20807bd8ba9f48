package org.solmerio.engine.service.permissions.data;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This class binds global roles and users they are assigned to as a serializable aggregation. It is useful to get the
 * global permissions from the server to the frontend.
 */
@ExportToJavaScript
public class GlobalRolesWithAssignments {

	/** The global roles. */
	public final Set<GlobalRole> globalRoles;

	/** The names of all users that are assigned roles. */
	public final Set<String> globalRoleAssignments;

	/** Constructor. */
	public GlobalRolesWithAssignments(Set<GlobalRole> globalRoles, Set<String> globalRoleAssignments) {
		// Both sets are kept as passed in, without copying or a null check. Later changes the
		// caller makes to either set show through here.
		this.globalRoles = globalRoles;
		this.globalRoleAssignments = globalRoleAssignments;
	}
}
