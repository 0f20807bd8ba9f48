package org.solmerio.engine.service.permissions.roles;

/**
 * Features of the configuration user interface. A user may access a feature if
 * the global permission allows creating the configured instances or if the
 * user may edit at least one such instance.
 */
public enum EConfigurationFeature {

	/** Configuration of projects. */
	CONFIGURE_PROJECTS(EGlobalPermission.CREATE_PROJECTS, null),

	/** Configuration of users. */
	CONFIGURE_USERS(EGlobalPermission.CREATE_USERS, EBasicPermissionScope.USERS),

	/** Configuration of groups. */
	CONFIGURE_GROUPS(EGlobalPermission.CREATE_GROUPS, EBasicPermissionScope.GROUPS),

	/** Configuration of analysis profiles. */
	CONFIGURE_ANALYSIS_PROFILES(EGlobalPermission.CREATE_ANALYSIS_PROFILES, EBasicPermissionScope.ANALYSIS_PROFILES),

	/** Configuration of metric threshold configurations. */
	CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS,
			EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS),

	/** Configuration of quality reports. */
	CONFIGURE_QUALITY_REPORTS(EGlobalPermission.CREATE_QUALITY_REPORTS, EBasicPermissionScope.REPORTS);

	/** The global permission that grants access to the feature. */
	public final EGlobalPermission globalPermission;

	/**
	 * The scope in which an edit permission on any instance grants access to the
	 * feature, or <code>null</code> for projects (where the project permission
	 * {@link EProjectPermission#EDIT} on any project grants access).
	 */
	public final EBasicPermissionScope basicPermissionScope;

	/** Constructor. */
	private EConfigurationFeature(EGlobalPermission globalPermission, EBasicPermissionScope basicPermissionScope) {
		this.globalPermission = globalPermission;
		this.basicPermissionScope = basicPermissionScope;
	}
}
