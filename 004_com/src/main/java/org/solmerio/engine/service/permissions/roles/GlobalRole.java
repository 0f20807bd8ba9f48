package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A role that can be assigned to a user globally. Roles are mainly a bundle of permissions. Custom global roles
 * with an individual set of permissions can be defined. Globally applicable are
 * {@link org.solmerio.engine.service.permissions.roles.EGlobalPermission}s.
 *
 */
@ExportToJavaScript
public class GlobalRole extends RoleBase<EGlobalPermission> {

	/** Generated serialization UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GlobalRole(String readableName, String description, Set<EGlobalPermission> permissions) {
		// Without an explicit isMutable flag the role is editable, because RoleBase defaults the
		// flag to true.
		super(readableName, description, permissions);
	}

	/** Constructor. */
	public GlobalRole(String readableName, String description, EGlobalPermission... permissions) {
		// RoleBase copies the varargs into a hash set, so a permission given twice is kept once
		// and the role is mutable.
		super(readableName, description, permissions);
	}

	/**
	 * Constructor.
	 *
	 * @param isMutable
	 *            whether the role can be edited in the Permission editor UI
	 */
	public GlobalRole(String readableName, String description, boolean isMutable, Set<EGlobalPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}
}
