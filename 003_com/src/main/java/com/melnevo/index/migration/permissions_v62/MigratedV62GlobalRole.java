package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Global role, represents the global permissions that a user or group can be granted.
 */
@ExportToJavaScript
public class MigratedV62GlobalRole extends MigratedV62RoleBase<MigratedV62EGlobalPermission> {

	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public MigratedV62GlobalRole(String readableName, String description, Set<MigratedV62EGlobalPermission> permissions) {
		// The set is kept as given, and the resulting role is mutable.
		super(readableName, description, permissions);
	}

	/** Constructor */
	public MigratedV62GlobalRole(String readableName, String description, MigratedV62EGlobalPermission... permissions) {
		// The base class collects the varargs into a HashSet, so repeated permissions collapse.
		super(readableName, description, permissions);
	}

	/** Constructor */
	public MigratedV62GlobalRole(String readableName, String description, boolean isMutable, Set<MigratedV62EGlobalPermission> permissions) {
		// Only this constructor can produce an immutable role.
		super(readableName, description, isMutable, permissions);
	}
}
