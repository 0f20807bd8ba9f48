package com.melnevo.index.migration.permissions_v94;

import java.util.Set;

/** Immutable concrete implementation of global roles. This is independent from the solmerio roles to be able to
 * change/extend the solmerio roles without breaking already stored roles. */
public class UnmigratedV94GlobalRole extends UnmigratedV94RoleBase<UnmigratedV94EGlobalPermission> {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to a mutable role. The four-argument form below exists for fixed roles such as
	 * INSTANCE_ADMIN, which passes false.
	 */
	public UnmigratedV94GlobalRole(String readableName, String description,
			Set<UnmigratedV94EGlobalPermission> permissions) {
		super(readableName, description, permissions);
	}

	public UnmigratedV94GlobalRole(String readableName, String description, boolean isMutable,
			Set<UnmigratedV94EGlobalPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}
}
