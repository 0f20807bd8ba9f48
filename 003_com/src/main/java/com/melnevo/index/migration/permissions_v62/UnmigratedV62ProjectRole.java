/*
 * A project role type that the migrator receives when deserializing the stored schema after
 * renaming class names. Each constructor only forwards to UnmigratedV62RoleBase.
 */
package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Project roles that assign project specific permissions. */
@ExportToJavaScript
public class UnmigratedV62ProjectRole extends UnmigratedV62RoleBase<UnmigratedV62EProjectPermission> {

	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public UnmigratedV62ProjectRole(String readableName, String description,
									Set<UnmigratedV62EProjectPermission> permissions) {
		// Forwards name, description and set without a mutability flag.
		super(readableName, description, permissions);
	}

	public UnmigratedV62ProjectRole(String readableName, String description, boolean isMutable,
			Set<UnmigratedV62EProjectPermission> permissions) {
		// Forwards an explicit mutability flag.
		super(readableName, description, isMutable, permissions);
	}

	/** Constructor */
	public UnmigratedV62ProjectRole(String readableName, String description, UnmigratedV62EProjectPermission... permissions) {
		// Forwards the varargs permissions as an array.
		super(readableName, description, permissions);
	}
}
