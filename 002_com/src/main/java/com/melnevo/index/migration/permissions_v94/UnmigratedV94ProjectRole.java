package com.melnevo.index.migration.permissions_v94;

import java.util.Set;

/**
 * Immutable concrete implementation of project roles. This is independent from the solmerio roles to be able to
 * change/extend the solmerio roles without breaking already stored roles.
 */
public class UnmigratedV94ProjectRole extends UnmigratedV94RoleBase<UnmigratedV94EProjectPermission> {

	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor, so every project role must state its mutability explicitly.
	 */
	public UnmigratedV94ProjectRole(String readableName, String description, boolean isMutable,
			Set<UnmigratedV94EProjectPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}
}
