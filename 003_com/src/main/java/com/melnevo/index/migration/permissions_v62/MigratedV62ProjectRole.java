/*
 * A project role type whose serialized form the migrator writes to the output store after renaming
 * class names. Each constructor passes to MigratedV62RoleBase, which holds name, description,
 * permissions and mutability.
 */
package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Project roles that assign project specific permissions. */
@ExportToJavaScript
public class MigratedV62ProjectRole extends MigratedV62RoleBase<MigratedV62EProjectPermission> {

	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public MigratedV62ProjectRole(String readableName, String description,
            Set<MigratedV62EProjectPermission> permissions) {
		// Leads to the base constructor that sets isMutable to true.
		super(readableName, description, permissions);
	}

	/**
	 * Lets the caller choose mutability explicitly.
	 */
	public MigratedV62ProjectRole(String readableName, String description, boolean isMutable,
            Set<MigratedV62EProjectPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}

	/** Constructor */
	public MigratedV62ProjectRole(String readableName, String description, MigratedV62EProjectPermission... permissions) {
		// The base turns the varargs array into a HashSet and marks the role mutable.
		super(readableName, description, permissions);
	}
}
