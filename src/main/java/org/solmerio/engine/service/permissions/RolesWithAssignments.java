package org.solmerio.engine.service.permissions;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The roles available for an instance (e.g. a project) together with the role
 * assignments on it. Sent to the client by the roles services.
 */
@ExportToJavaScript
public class RolesWithAssignments {

	/** The available roles. */
	public final Set<? extends IRole<?>> roles;

	/** The role assignments. */
	public final Set<RoleAssignmentWithGlobalInfo> assignments;

	/** Constructor. */
	public RolesWithAssignments(Set<? extends IRole<?>> roles, Set<RoleAssignmentWithGlobalInfo> assignments) {
		this.roles = roles;
		this.assignments = assignments;
	}
}
