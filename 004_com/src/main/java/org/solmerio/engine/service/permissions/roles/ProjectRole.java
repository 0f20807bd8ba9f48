package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A role that can be assigned to a user for a project. Roles are mainly a bundle of permissions. Custom project roles
 * with an individual set of permissions can be defined. Locally applicable are
 * {@link org.solmerio.engine.service.permissions.roles.EProjectPermission}s.
 */
@ExportToJavaScript
public class ProjectRole extends RoleBase<EProjectPermission> {

	/** Serialization UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectRole(String readableName, String description, Set<EProjectPermission> permissions) {
		// This defaults to a mutable role that is editable in the Permission editor UI. Use the
		// isMutable form to create a fixed one.
		super(readableName, description, permissions);
	}

	/** Constructor. */
	public ProjectRole(String readableName, String description, boolean isMutable, Set<EProjectPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}

	/** Constructor. */
	public ProjectRole(String readableName, String description, EProjectPermission... permissions) {
		// Duplicate permissions in the varargs collapse, because RoleBase stores them in a hash
		// set.
		super(readableName, description, permissions);
	}
}
