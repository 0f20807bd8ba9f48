package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Global role, represents the global permissions that a user or group can be granted.
 */
@ExportToJavaScript
public class UnmigratedV62GlobalRole extends UnmigratedV62RoleBase<UnmigratedV62EGlobalPermission> {

	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public UnmigratedV62GlobalRole(String readableName, String description, Set<UnmigratedV62EGlobalPermission> permissions) {
		// The migrator reads these instances only through getReadableName, getDescription and
		// getPermissions.
		super(readableName, description, permissions);
	}

	/** Constructor */
	public UnmigratedV62GlobalRole(String readableName, String description, UnmigratedV62EGlobalPermission... permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor */
	public UnmigratedV62GlobalRole(String readableName, String description, boolean isMutable, Set<UnmigratedV62EGlobalPermission> permissions) {
		// This constructor takes an explicit mutability flag.
		super(readableName, description, isMutable, permissions);
	}
}
