package com.melnevo.index.migration.permissions_v94;

import java.util.Set;

/** Immutable concrete implementation of global roles. This is independent from the solmerio roles to be able to
 * change/extend the solmerio roles without breaking already stored roles. */
public class MigratedV94GlobalRole extends MigratedV94RoleBase<MigratedV94EGlobalPermission> {

	private static final long serialVersionUID = 1L;

	/**
	 * Always creates a mutable role, because the base constructor used here sets mutable to true.
	 */
	public MigratedV94GlobalRole(String readableName, String description, Set<MigratedV94EGlobalPermission> permissions) {
		super(readableName, description, permissions);
	}
}
