package org.solmerio.engine.service.permissions;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.PermissionListEntry;
import org.solmerio.engine.service.user.PermissionUtils;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class contains the logic of investigating user permissions based on the
 * user, permission lists etc. Note that the permission list should already be
 * populated with group data.
 */
public class ServicePermissions {

    /**
     * Exception corresponding to an unauthorized access, carrying the HTTP status
     * code 403.
     */
    public static class UnauthorizedException extends ServiceException {

        /** Version. */
        private static final long serialVersionUID = 1L;

        /** Constructor. */
        public UnauthorizedException(String message) {
            // Maps to HTTP 403 Forbidden.
            super(message, 403);
        }

        /** Constructor. */
        public UnauthorizedException(String message, Throwable t) {
            super(message, t, 403);
        }
    }

    /** The user of the request. */
    private final User user;

    /**
     * Used to resolve the user's group memberships into permissions.
     */
    private final UserGroupIndex userGroupIndex;
    /**
     * Used to resolve a project name or alias to its project entry.
     */
    private final ProjectIndex projectIndex;

    /** The current project name. */
    private final String currentProject;

    /**
     * currentProject is what checkRead, checkEditBaseline, checkEditTasks, mayEditTasks and
     * checkExternalAnalysisImport test against. A null value fails the not-null assertion in
     * userHasProjectPermission, even for admins.
     */
    public ServicePermissions(User user, String currentProject, UserGroupIndex userGroupIndex,
            ProjectIndex projectIndex) {
        this.user = user;
        this.currentProject = currentProject;
        this.userGroupIndex = userGroupIndex;
        this.projectIndex = projectIndex;
    }

    /**
     * Checks for the given user whether he has the requested permission on the
     * project with the given name or with the given alias in the global project
     * list.
     */
    private boolean userHasProjectPermission(String projectOrAlias, EPermission permission) throws StorageException {
        // Note: The projectOrAlias is not necessarily the real name, but
        // either of the project name or its alias
        CCSMAssert.isNotNull(projectOrAlias);

        // Global ADMIN or CONFIGURE_PROJECTS grants every project permission. This returns before
        // the project is resolved.
        if (hasAdminUsersPermission() || mayConfigureProjects()) {
            return true;
        }
        ProjectInfo projectInfo = projectIndex.resolveProject(projectOrAlias);
        // A grant under either the id or the alias counts. A missing alias is dropped, so only the
        // id is tested.
        List<String> projectAndAlias = Stream.of(projectInfo.getId(), projectInfo.getAlias()).filter(Objects::nonNull)
                .collect(Collectors.toList());
        // One requested entry per name. Id "p" with alias "q" and VIEW gives two entries, and
        // matching either grants access.
        List<PermissionListEntry> requestedPermission = CollectionUtils.map(projectAndAlias,
                name -> PermissionListEntry.newProjectPermission(name, permission));

        // The permission list is built only for these names, which keeps the intersection below
        // small.
        Set<PermissionListEntry> permissionList = PermissionUtils.createPermissionList(user, userGroupIndex, projectAndAlias);

        // We check the intersection of the permission list with the requested
        // set of permissions. The intersection should be non-empty then.
        return !CollectionUtils.intersectionSet(permissionList, requestedPermission).isEmpty();
    }

    /**
     * Returns a list of projects from the index of all projects in the server. The projects returned are only those
     * whose id or alias the user is allowed to view. If the user is not allowed to view either of those, the project is
     * not returned. If both are viewable, the returned entry depends on the parameters.
     * 
     * @param projectIndex                The project index from which to get the projects.
     * @param alsoCheckAliasIfPresent     if this is true, then the user can also see projects in this list whose alias
     *                                    they are allowed to view, and the alias is returned instead of the ID unless
     *                                    IDs are requested.
     * @param includeDeletingAndReanalyze if this is true, the list includes the projects that are being deleted and
     *                                    reanalyzed.
     * @param returnIds                   if this is set, always the ID of the project will be returned, no alias, no
     *                                    project name.
     */
    private List<String> getVisibleProjects(ProjectIndex projectIndex, boolean alsoCheckAliasIfPresent,
            boolean includeDeletingAndReanalyze, boolean returnIds) throws StorageException {
        // A set, so a name reached twice is listed once.
        Set<String> visibleProjects = new HashSet<>();
        for (ProjectInfo project : projectIndex.getAllEntries().extractSecondList()) {
            // Projects being deleted or reanalyzed are skipped unless explicitly requested.
            if (!includeDeletingAndReanalyze && project.isDeletingOrReanalyzing()) {
                continue;
            }
            boolean userMayViewProject = mayReadProject(project.getId());
            // A null alias counts as not viewable without a lookup.
            boolean userMayViewAlias = project.getAlias() != null && mayReadProject(project.getAlias());
            // Kept if the id is viewable, or if alias checking is on and the alias is viewable.
            if (!userMayViewProject && (!alsoCheckAliasIfPresent || !userMayViewAlias)) {
                continue;
            }
            // The alias is listed only when alias checking is on, the alias is viewable and ids
            // are not requested. Otherwise the id is listed, even if only the alias granted
            // access.
            if (alsoCheckAliasIfPresent && userMayViewAlias && !returnIds) {
                visibleProjects.add(project.getAlias());
            } else {
                visibleProjects.add(project.getId());
            }
        }
        // Sorted so callers get a stable order despite the hash set.
        return CollectionUtils.sort(visibleProjects);
    }

    /**
     * Returns the sorted list of visible projects for this user. Projects that are being deleted or reanalyzed are
     * not included.
     */
    public List<String> getVisibleProjects(SchemaAwareStorageSystem globalStorageSystem, boolean includeAliases)
            throws StorageException {
        // Always excludes projects being deleted or reanalyzed.
        return getVisibleProjects(globalStorageSystem, includeAliases, false);
    }

    /** This returns all visible project IDs. */
    public List<String> getVisibleProjectsIds(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
        ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
        // Alias checking stays on, so projects visible only through their alias are still listed,
        // by id.
        return getVisibleProjects(projectIndex, true, false, true);
    }

    /**
     * Returns the sorted list of visible project ids for this user.
     * 
     * @param includeDeleting if true the projects marked as deleted are included too.
     */
    public List<String> getVisibleProjects(SchemaAwareStorageSystem globalStorageSystem, boolean includeAliases,
                                           boolean includeDeleting) throws StorageException {
        ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
        return getVisibleProjects(projectIndex, includeAliases, includeDeleting, false);
    }

    /** Throws an unauthorized exception if the current user is not allowed to read the current project. */
    public void checkRead() throws ServiceException, StorageException {
        checkReadInProject(currentProject);
    }

    /** Throws an unauthorized exception if the current user is not allowed to read the given project. */
    public void checkReadInProject(String project) throws ServiceException, StorageException {
        if (!mayReadProject(project)) {
            throw new UnauthorizedException(
                    "User '" + user + "' does not have permission to view project '" + project + "'");
        }
    }

    /**
     * Returns whether the current user is allowed to read the given project.
     */
    public boolean mayReadProject(String project) throws StorageException {
        return userHasProjectPermission(project, EPermission.VIEW);
    }

    /**
     * Throws an unauthorized exception if the current user is not allowed to edit baselines.
     */
    public void checkEditBaseline() throws ServiceException, StorageException {
        // BASELINE is checked on the current project, so admins and project configurers always
        // pass.
        if (!userHasProjectPermission(currentProject, EPermission.BASELINE)) {
            throw new UnauthorizedException(
                    "User '" + user + "' does not have permission to edit baselines in  '" + currentProject + "'");
        }
    }

    /** Throws if current permissions do not allow edit tasks. */
    public void checkEditTasks() throws ServiceException, StorageException {
        if (!userHasProjectPermission(currentProject, EPermission.EDIT_TASKS)) {
            throw new UnauthorizedException(
                    "User '" + user + "' does not have permission to edit tasks in  '" + currentProject + "'");
        }
    }

    /** Throws an unauthorized exception if the current user is not allowed to administrate the scheduler and workers. */
    public void checkAdminSchedulerAndWorker() throws ServiceException, StorageException {
        // Needs the global ADMIN permission; there is no separate scheduler permission.
        checkAdmin();
    }

    /**
     * Throws an unauthorized exception if the current user is not allowed to perform admin operations.
     * 
     * @throws UnauthorizedException if the user does not have the admin permission.
     */
    public void checkAdmin() throws UnauthorizedException, StorageException {
        if (!hasAdminUsersPermission()) {
            throw new UnauthorizedException("User '" + user + "' does not have administration permissions!");
        }
    }

    /**
     * Throws an unauthorized exception if the current user is not allowed to perform configure operations.
     * 
     * @see #mayConfigureProjects()
     */
    public void checkAdminProjects() throws ServiceException, StorageException {
        // Passes with the global CONFIGURE_PROJECTS permission; ADMIN alone is not checked here.
        if (!mayConfigureProjects()) {
            throw new UnauthorizedException("User '" + user + "' does not have project administration permissions!");
        }
    }

    /**
     * Throws an unauthorized exception if the current user is not allowed to administrate users.
     */
    public void checkAdminUsers() throws ServiceException, StorageException {
        checkAdmin();
    }

    /**
     * Returns whether the current user is allowed to perform 'administration'. This is another view of the
     * {@link #checkAdmin()} method as it does not throw the exception and instead returns a boolean.
     */
    public boolean hasAdminUsersPermission() throws StorageException {
        // Global permission, independent of any project.
        return PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.ADMIN);
    }

    /**
     * Checks whether the current user has the global permission to configure projects.
     * 
     * @see #checkAdmin()
     */
    public boolean mayConfigureProjects() throws StorageException {
        return PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.CONFIGURE_PROJECTS);
    }

    /** Checks whether the current user is allowed to edit tasks. */
    public boolean mayEditTasks() throws StorageException {
        return userHasProjectPermission(currentProject, EPermission.EDIT_TASKS);
    }

    /** Returns whether the current user may view the system status. */
    public boolean mayViewSystemStatus() throws StorageException {
        return PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.VIEW_SYSTEM_STATUS);
    }

    /**
     * Throws an unauthorized exception if the current user is not allowed to access server options.
     */
    public void checkAccessServerOptions() throws ServiceException, StorageException {
        // Server options need global ADMIN.
        checkAdmin();
    }

    /**
     * Throws an unauthorized exception if the current user is not allowed to access debug information.
     */
    public void checkDebug() throws ServiceException, StorageException {
        checkAdmin();
    }

    /**
     * Checks if the current user may read another users options
     */
    public void checkReadUserOptions(User currentUser, User targetUser) throws StorageException, ServiceException {
        // Reading another user's options follows the same rule as editing that user.
        checkUserEdit(currentUser, targetUser);
    }

    /**
     * Checks whether the current user may edit the selected user. This is only allowed if the logged in user is the
     * same as the user to be edited, or if the logged in user has admin permissions.
     */
    public void checkUserEdit(User currentUser, User editedUser) throws ServiceException, StorageException {
        // Usernames are lower-cased by the User constructor, so this comparison ignores the case
        // of the original input. A user may always edit themselves without admin rights.
        if (editedUser.getUsername().equals(currentUser.getUsername())) {
            // The user can edit his own user data.
            return;
        }
        // Editing any other user needs global ADMIN.
        checkAdminUsers();
    }

    /**
     * Throws an exception if the current user is not allowed to view backup data.
     */
    public void checkBackupAccess() throws UnauthorizedException, StorageException {
        checkAdmin();
    }

    /**
     * Throws an exception if the current user is not allowed to import EA data.
     */
    public void checkExternalAnalysisImport() throws UnauthorizedException, StorageException {
        // UPLOAD is a per-project permission, checked on the current project.
        if (!userHasProjectPermission(currentProject, EPermission.UPLOAD)) {
            throw new UnauthorizedException("User '" + user + "' does not have permission to upload data into project '"
                    + currentProject + "'");
        }
    }

    /** Throws an exception if the user may not view the system status. */
    public void checkSystemStatus() throws UnauthorizedException, StorageException {
        if (!mayViewSystemStatus()) {
            throw new UnauthorizedException(
                    "User '" + user + "' does not have the permission to view the system status!");
        }
    }

    /** Throws an exception is the user may not submit information on a commit hook. */
    public void checkCommitHook() throws StorageException, UnauthorizedException {
        // A global permission, not tied to the current project.
        boolean allowed = PermissionUtils.userHasGlobalPermission(user, userGroupIndex, EPermission.COMMIT_HOOK);
        if (!allowed) {
            // Unlike the other checks, the message does not name the user.
            throw new UnauthorizedException("User may not submit information on commit hooks!");
        }
    }
}
