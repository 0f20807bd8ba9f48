package org.solmerio.engine.service.permissions;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;

/**
 * This class models the permission of the current user. It allows checking and
 * retrieving permissions.
 */
public class ServicePermissions {

	/** Encapsulates the permission of the currently logged-in user. */
	private final UserPermissions userPermissions;

	/**
	 * Name of the current project.
	 */
	private final Optional<String> currentProject;

	/** {@link ProjectIndex} of the current server */
	private final ProjectIndex projectIndex;

	/** {@link PermissionIndex} of the current server */
	private final PermissionIndex permissionIndex;

	/**
	 * Create new instance.
	 * 
	 * @param userPermissions
	 *            The permissions of the current user.
	 * @param currentProject
	 *            The current project name or alias. May be <code>null</code> if
	 *            it is not provided by the current query.
	 * @param projectIndex
	 *            The project index, must be read-locked for the entire lifetime
	 *            of this service
	 * @param permissionIndex
	 *            The permission index, must be read-locked for the entire
	 *            lifetime of this service
	 */
	public ServicePermissions(UserPermissions userPermissions, String currentProject, ProjectIndex projectIndex,
			PermissionIndex permissionIndex) {
		// A missing project is kept as an empty Optional, and every current-project check passes
		// it on as is, so the project permissions decide the case without a project.
		this.currentProject = Optional.ofNullable(currentProject);
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
		this.userPermissions = userPermissions;
	}

	/**
	 * Creates a permission summary representing the permissions of the current
	 * user.
	 */
	public PermissionSummary createPermissionSummary() {
		return userPermissions.createPermissionSummary();
	}

	/**
	 * Returns a {@link PermissionLookup} which allows looking up all basic
	 * permissions of all instances in the given scope.
	 */
	public PermissionLookup<EBasicPermission> getPermissionLookup(EBasicPermissionScope permissionScope) {
		// One lookup covers all instances of the given scope.
		return userPermissions.getBasicPermissions().getBasicPermissionLookup(permissionScope);
	}

	/**
	 * Returns a {@link PermissionLookup} which allows looking up all
	 * {@link EProjectPermission} of all resolved projects.
	 */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return userPermissions.getProjectPermissions().getProjectPermissionLookup();
	}

	/**
	 * Checks if current user has the given permission on the given project.
	 * Looks up the project by name or alias. If it cannot be resolved or the
	 * user is not permitted, an exception is thrown.
	 * <p>
	 * <b>Note:</b> This is not for deletion/creation of projects. Use
	 * {@link #checkConfigureProjects()} for those! <b>Use this only for
	 * permissions that are independent of the actual projects existence!</b>
	 */
	public void checkProjectPermission(String projectIdOrAlias, EProjectPermission projectPermission)
			throws StorageException, UnauthorizedException {
		// A null id is wrapped as an empty Optional, so it is handled like a call without a
		// current project.
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex,
				Optional.ofNullable(projectIdOrAlias), projectPermission);
	}

	/**
	 * Checks if a String matches any existing projects. If it cannot be
	 * resolved to a project, it returns false.
	 * 
	 * @param project
	 *            The project name or alias
	 * @return true, if the project exists
	 * @throws StorageException
	 */
	public boolean checkForExistingProject(String project) throws StorageException {
		// Only resolution by name or alias is tested. No permission of the current user is
		// checked, so this also reports projects the user cannot see.
		return projectIndex.resolveProject(project) != null;
	}

	/**
	 * Checks if current user has the given permission on the current project.
	 * Throws an {@link UnauthorizedException} if the project is not set (e.g.
	 * this is called in the context of a global service).
	 */
	public void checkProjectPermission(EProjectPermission projectPermission)
			throws StorageException, UnauthorizedException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, currentProject,
				projectPermission);
	}

	/**
	 * Returns true if the user has the given permission on the given project.
	 * The project is resolved by name or alias. If the project can't be
	 * resolved by name or alias, this is returned as false.
	 * <p>
	 * <b>Note:</b> This is not for deletion/creation of projects. Use
	 * {@link #checkConfigureProjects()} for those! <b>Use this only for
	 * permissions that are independent of the actual projects existence!</b>
	 */
	public boolean userHasProjectPermission(String projectOrAlias, EProjectPermission projectPermission)
			throws StorageException {
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex,
				Optional.ofNullable(projectOrAlias), projectPermission);
	}

	/**
	 * Returns true if the user has the given permission on the current project.
	 * <p>
	 * <b>Note:</b> This is not for deletion/creation of projects. Use
	 * {@link #checkConfigureProjects()} for those! <b>Use this only for
	 * permissions that are independent of the actual projects existence!</b>
	 */
	public boolean userHasProjectPermission(EProjectPermission projectPermission) throws StorageException {
		// Unwrapping and rewrapping yields the same Optional, so this matches the two-argument
		// form called with the current project.
		return userHasProjectPermission(currentProject.orElse(null), projectPermission);
	}

	/**
	 * Return all visible projects' ids for the current user, the same ids can
	 * be used for {@link #checkProjectPermission(String, EProjectPermission)}
	 */
	public List<String> getVisibleProjectsIdsOrAliases() throws StorageException {
		// always return aliases here
		return userPermissions.getProjectPermissions().getVisibleProjects(projectIndex, true, false, false);
	}

	/**
	 * Returns a list of all projects that are visible for the current user.
	 */
	public List<String> getVisibleProjects(boolean returnAliases, boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// The flags are passed through unchanged; getVisibleProjectsIdsOrAliases uses true, false,
		// false.
		return userPermissions.getProjectPermissions().getVisibleProjects(projectIndex, returnAliases, includeDeleting,
				includeReanalyzing);
	}

	/**
	 * Checks whether the current user may read the current project.
	 */
	public void checkReadCurrentProject() throws ServiceException, StorageException {
		// An empty current project is decided here the same way as in
		// checkProjectPermission(EProjectPermission).
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, currentProject,
				EProjectPermission.VIEW);
	}

	/**
	 * Checks whether the current user may read the given project.
	 */
	public void checkReadInProject(String project) throws ServiceException, StorageException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, Optional.ofNullable(project),
				EProjectPermission.VIEW);
	}

	/**
	 * Returns whether the current user may read the given project.
	 */
	public boolean mayReadProject(String projectIdOrAlias) throws StorageException {
		// Boolean counterpart of checkReadInProject; a null id becomes an empty Optional.
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex,
				Optional.ofNullable(projectIdOrAlias), EProjectPermission.VIEW);
	}

	/**
	 * Checks if the current user has a basic instance permission.
	 */
	public boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission instancePermission) {
		return userPermissions.getBasicPermissions().hasBasicPermission(permissionScope, instanceId,
				instancePermission);
	}

	/**
	 * Checks if the current user has a basic instance permission for the given
	 * instance.
	 */
	public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission basicPermission) throws UnauthorizedException {
		userPermissions.getBasicPermissions().checkBasicPermission(permissionScope, instanceId, basicPermission);
	}

	/**
	 * Checks if the current user has a basic instance permission for all of the
	 * given instances.
	 */
	public void checkBasicPermissionForAll(EBasicPermissionScope permissionScope, Collection<String> instanceIds,
			EBasicPermission basicPermission) throws UnauthorizedException {
		userPermissions.getBasicPermissions().checkBasicPermissionForAll(permissionScope, instanceIds, basicPermission);
	}

	/**
	 * Returns whether the current user has the given global permission.
	 */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		return userPermissions.hasGlobalPermission(globalPermission);
	}

	/**
	 * Checks whether the current user may access the administrative services.
	 */
	public void checkAccessAdministrativeServices() throws UnauthorizedException {
		// Only the ACCESS_ADMINISTRATIVE_SERVICES global permission is tested.
		if (!userPermissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new UnauthorizedException("User must be admin to access this feature.");
		}
	}

	/**
	 * Throws an unauthorized exception if the current user is not allowed to access server options.
	 */
	public void checkAccessServerOptions() throws UnauthorizedException {
		checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
	}

	/**
	 * Checks whether the current user may view the authentication servers
	 * configuration. This is the case if the user has the permission to create
	 * or edit groups or users.
	 */
	public void checkViewAuthenticationServers() throws UnauthorizedException {
		// Either configuration feature suffices, so the exception is thrown only when the user has
		// neither.
		if (!userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				&& !userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS)) {
			throw new UnauthorizedException(
					"User must have the permission to edit or create groups or users to view authentication servers.");
		}
	}

	/**
	 * Checks whether the current user may edit the project configuration (e.g.
	 * project settings, repositories).
	 */
	public void checkConfigureProjects() throws UnauthorizedException {
		// Throwing counterpart of mayConfigureProjects, so both always test the same feature.
		if (!mayConfigureProjects()) {
			throw new UnauthorizedException("User can't configure projects.");
		}
	}

	/**
	 * Checks whether the current user may edit the project configuration (e.g.
	 * project settings, repositories).
	 */
	public boolean mayConfigureProjects() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
	}

	/**
	 * Checks whether the current user may access the projects perspective (i.e.
	 * the projects, analysis profiles, metric threshold configurations or
	 * external findings/metrics schemas).
	 */
	public boolean mayAccessProjectsPerspective() {
		// Any one of the five grants suffices, and evaluation stops at the first one that holds.
		return mayConfigureProjects() || mayConfigureAnalysisProfiles()
				|| userPermissions
						.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| userPermissions.hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
				|| userPermissions.hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Checks whether the current user may access the reports perspective. */
	public boolean mayAccessReportsPerspective() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_QUALITY_REPORTS);
	}

	/**
	 * Checks whether the current user may access the admin perspective (e.g.
	 * user, group, notification settings and backups).
	 */
	public boolean mayAccessAdminPerspective() {
		// Any one of the four grants suffices.
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS)
				|| userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				|| userPermissions.hasGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
				|| userPermissions.hasGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Checks that the current user may create or edit analysis profiles.
	 */
	public void checkCreateOrEditAnalysisProfiles() throws UnauthorizedException {
		// Throwing counterpart of mayConfigureAnalysisProfiles.
		if (!mayConfigureAnalysisProfiles()) {
			throw new UnauthorizedException("User can't configure analysis profiles.");
		}
	}

	/**
	 * Returns whether the current user may create or edit analysis profiles.
	 */
	public boolean mayConfigureAnalysisProfiles() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
	}

	/**
	 * Returns whether the current user may add, edit or delete tasks.
	 */
	public boolean mayEditTasks() throws StorageException {
		// Unlike the overloads taking a String, this always tests the current project of the
		// query.
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex, currentProject,
				EProjectPermission.EDIT_TASKS);
	}

	/**
	 * Returns whether the current user may view the system status.
	 */
	public boolean mayViewSystemStatus() {
		// Same test as checkViewSystemStatus, but returns false instead of throwing.
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Checks whether the current user may read options of the given target
	 * user.
	 */
	public void checkReadUserOptions(User currentUser, User targetUser)
			throws ServiceException {
		// Reading options requires exactly the same rights as editing the user, so both checks
		// change together.
		checkUserEdit(currentUser, targetUser);
	}

	/**
	 * Checks whether the current session user may edit the given user.
	 */
	public void checkUserEdit(User currentUser, User editedUser)
			throws ServiceException {
		// A user may always act on their own account, matched by username. The username of
		// editedUser must not be null, because equals is called on it.
		if (editedUser.getUsername().equals(currentUser.getUsername())) {
			return;
		}

		// For other users the username serves as the instance id in the USERS scope, so EDIT must
		// be granted for that username.
		if (hasBasicPermission(EBasicPermissionScope.USERS, editedUser.getUsername(), EBasicPermission.EDIT)) {
			return;
		}

		throw new UnauthorizedException("User from session doesn't have the permissions to edit this user.");
	}

	/**
	 * Checks that the current user may perform backups, i.e. checks that the
	 * user has the {@link EGlobalPermission#BACKUP} permission.
	 */
	public void checkBackupAccess() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Checks that the current user has the permission to perform backups for
	 * the global data and every given project
	 */
	public void checkBackupPermissions(boolean includeGlobalData, Set<String> includedProjects)
			throws UnauthorizedException, StorageException {
		// The global check runs first, and the first failing check throws, so later projects are
		// not checked. With includeGlobalData false and an empty set, nothing is checked and the
		// call succeeds.
		if (includeGlobalData) {
			checkGlobalPermission(EGlobalPermission.BACKUP);
		}
		for (String project : includedProjects) {
			// Each entry is resolved by id or alias, as in checkProjectPermission(String,
			// EProjectPermission).
			checkProjectPermission(project, EProjectPermission.BACKUP_DATA);
		}
	}

	/**
	 * Checks if the current user has permission to perform external uploads for
	 * the resolved current project, i.e. if he has the
	 * {@link EProjectPermission#EXTERNAL_UPLOADS} permission for the resolved
	 * current project.
	 */
	public void checkExternalUpload() throws UnauthorizedException, StorageException {
		// Equivalent to checkProjectPermission(EProjectPermission.EXTERNAL_UPLOADS) on the current
		// project.
		userPermissions.getProjectPermissions().checkProjectPermission(this.projectIndex, this.currentProject,
				EProjectPermission.EXTERNAL_UPLOADS);
	}

	/**
	 * Checks if the current user has the permission to view the system status.
	 */
	public void checkViewSystemStatus() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Checks if the current user has permission to trigger the commit hook for
	 * the given project, i.e. if he has the
	 * {@link EProjectPermission#TRIGGER_COMMIT_HOOK} permission for that
	 * project.
	 */
	public void checkCommitHook(String projectIdOrAlias) throws StorageException, UnauthorizedException {
		checkProjectPermission(projectIdOrAlias, EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	/**
	 * Checks if the current user has the permission to edit baselines of the
	 * resolved current project, i.e. if he has the
	 * {@link EProjectPermission#EDIT_BASELINES} permission.
	 */
	public void checkEditBaseline() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_BASELINES);
	}

	/**
	 * Checks if the current user has the permission to edit red list findings.
	 */
	public void checkEditRedBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EXCLUDE_RED_FINDINGS);
	}

	/**
	 * Checks if the current user has the permission to edit yellow list
	 * findings.
	 */
	public void checkEditYellowBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
	}

	/**
	 * Checks if the current user has the permission to edit issue metrics.
	 */
	public void checkEditIssueMetrics() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_ISSUE_METRICS);
	}

	/**
	 * Checks if the current user has the permission to edit the external
	 * findings schema.
	 */
	public void checkEditExternalFindingsSchema() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA);
	}

	/**
	 * Checks if the current user has the permission to edit the external
	 * metrics schema.
	 */
	public void checkEditExternalMetricsSchema() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/**
	 * @return <code>true</code> if the current user has the
	 *         {@link EGlobalPermission#ADMIN_DASHBOARDS} permission
	 */
	public boolean hasAdminDashboardAccess() {
		return hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS);
	}

	/**
	 * Creates an {@link PermissionModifier} instance which can be used to grant
	 * and revoke permission to and from the current sessions user.
	 */
	public PermissionModifier createPermissionModifier() {
		// The modifier receives the same userPermissions object as this instance, together with
		// both indexes.
		return new PermissionModifier(projectIndex, permissionIndex, userPermissions);
	}

	/** Checks if the current user has the given permission. */
	public void checkGlobalPermission(EGlobalPermission permission) throws UnauthorizedException {
		userPermissions.checkGlobalPermission(permission);
	}
}
