package org.solmerio.engine.service.permissions.roles;

/**
 * The kinds of instances on which {@link EBasicPermission}s are granted via
 * {@link EBasicRole}s.
 */
public enum EBasicPermissionScope {

	/** Users. */
	USERS("users", EGlobalPermission.CREATE_USERS),

	/** Groups. */
	GROUPS("groups", EGlobalPermission.CREATE_GROUPS),

	/** Dashboards; every user may create them. */
	DASHBOARDS("dashboards", null),

	/** Quality reports. */
	REPORTS("reports", EGlobalPermission.CREATE_QUALITY_REPORTS),

	/** Analysis profiles. */
	ANALYSIS_PROFILES("analysis profiles", EGlobalPermission.CREATE_ANALYSIS_PROFILES),

	/** Metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS("metric threshold configurations",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),

	/** External tool accounts. */
	EXTERNAL_TOOL_ACCOUNTS("external accounts", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);

	/** The readable name of the scope. */
	public final String readableName;

	/**
	 * The global permission needed to create instances in this scope, or
	 * <code>null</code> if every user may create them.
	 */
	public final EGlobalPermission createPermission;

	/** Constructor. */
	private EBasicPermissionScope(String readableName, EGlobalPermission createPermission) {
		this.readableName = readableName;
		this.createPermission = createPermission;
	}
}
