/*
 * Implements project listing, lookup, deletion and editing against the global ProjectIndex, and
 * serves both "api/projects" and the legacy resource. getProject accepts only real ids and rejects
 * aliases, and both deleteProject and editProject rely on it. Deletion marks the project as
 * deleting, optionally removes its role assignments and the dashboards that reference only it,
 * then resumes scheduling and queues a DeleteProjectTrigger job. Editing validates the id and
 * alias, keeps the stored creation timestamp, writes the ProjectInfo, and then copies the name and
 * alias into the project's own meta-index configuration.
 */
package com.melnevo.service.admin;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.PermissionModifier;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project services.
 */
@Path("api/projects")
public class ProjectService extends ApiBase implements ProjectServiceApi {

	@Override
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		PermissionLookup<EProjectPermission> permissionLookup = getPermissions()
				.getProjectPermissionLookup();

		List<ProjectInfo> result = new ArrayList<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Permissions are looked up under both the id and the alias, because a grant may be
			// keyed by either. The project is kept if VIEW is present under either key.
			Set<EProjectPermission> permissions = permissionLookup.getPermissions(projectInfo.getId());
			Set<EProjectPermission> aliasPermissions = permissionLookup.getPermissions(projectInfo.getAlias());

			// Projects that are being deleted or reanalyzed are dropped unless the caller asked
			// for them.
			if (!includeDeleting && projectInfo.isDeleting()) {
				continue;
			}
			if (!includeReanalyzing && projectInfo.isReanalyzing()) {
				continue;
			}
			if (!permissions.contains(EProjectPermission.VIEW) && !aliasPermissions
					.contains(EProjectPermission.VIEW)) {
				continue;
			}
			result.add(projectInfo);
		}
		return result;
	}

	@Override
	public String[] getAllProjectAliases(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		// Unlike getAllProjects, this list comes from the permission layer's visible projects
		// rather than from a scan of the index, and is then converted to a String array.
		return CollectionUtils
				.toArray(getPermissions().getVisibleProjects(true, includeDeleting, includeReanalyzing),
						String.class);
	}

	@Override
	public ProjectInfo getProject(String projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ProjectInfo projectInfoForId = projectIndex.getProjectWithoutAliasResolution(projectId);
		ProjectInfo projectInfoForAlias = projectIndex.resolveProject(projectId);

		// Example: if "foo" is the alias of project "p1" and no project has the id "foo", the id
		// lookup misses and the alias lookup hits, so a 400 is thrown. If neither lookup matches,
		// null is returned.
		if (projectInfoForAlias != null && projectInfoForId == null) {
			// Project was not found by id. But project found by resolving the alias.
			throw new BadRequestException(createErrorMessageForServiceCallUsingProjectAlias(projectId));
		}

		return projectInfoForId;
	}

	@Override
	public void deleteProject(String projectId, boolean forceDelete, boolean deleteAllAssignments,
			boolean deleteAllDashboards) throws StorageException, UnauthorizedException {
		// Passing an alias here fails with a 400 from getProject before any state is changed.
		ProjectInfo projectToDelete = this.getProject(projectId);
		if (projectToDelete == null) {
			throw new NotFoundException("Project " + projectId + " does not exist!");
		}
		// Without forceDelete, a project that is already being deleted or reanalyzed is reported
		// as not found.
		if (projectToDelete.isDeletingOrReanalyzing() && !forceDelete) {
			throw new NotFoundException("Cannot delete project " + projectId + " which is being deleted/reanalyzed!");
		}

		// Role assignments and dashboards are removed before the project is marked as deleting.
		if (deleteAllAssignments) {
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			permissionModifier.removeAllProjectRoleAssignments(projectToDelete);
		}

		if (deleteAllDashboards) {
			this.deleteProjectDashboards(projectToDelete);
		}

		// Once written back, the project drops out of getAllProjects unless includeDeleting is
		// set, and checkValidAlias ignores it, which frees its alias for reuse.
		projectToDelete.setDeleting(true);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		projectIndex.setProject(projectToDelete);

		// Makes sure that the schedule run triggered below can run
		ProjectSchedulingFilter.resumeProjectIfPaused(projectId, getServiceInfo().getGlobalStorageSystem());

		JobDescriptor deletionJob = new JobDescriptor(projectId, DeleteProjectTrigger.class, null,
				"Deletion of project + " + projectId + " by user.");
		// The data itself is removed later by the scheduled DeleteProjectTrigger job, not by this
		// call.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), deletionJob);
	}

	/** Deletes all dashboards that reference only the given project. */
	private void deleteProjectDashboards(ProjectInfo projectToDelete) throws StorageException {
		ProjectDashboardsMappingIndex dashboardsMappingIndex = openGlobalIndex(ProjectDashboardsMappingIndex.class,
				null);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		List<DashboardDescriptor> allDashboards = dashboardIndex.getAllDashboards();
		Set<String> projectIdOrAlias = new HashSet<>();
		// The alias counts as a reference to this project only if no other project has that string
		// as its real id. Otherwise dashboards using the string would mean the other project.
		if (projectToDelete.getAlias() != null && projectIndex
				.getProjectWithoutAliasResolution(projectToDelete.getAlias()) == null) {
			projectIdOrAlias.add(projectToDelete.getAlias());
		}
		// The id is added only if resolving it as an alias gives back the same id, so a string
		// that resolves to another project is not counted.
		if (projectIndex.resolveAlias(projectToDelete.getId()).equals(projectToDelete.getId())) {
			projectIdOrAlias.add(projectToDelete.getId());
		}

		for (DashboardDescriptor dashboard : allDashboards) {
			// Referenced ids are turned into strings so they can be compared with the id and alias
			// strings collected above.
			List<String> projectsReferencedInDashboard = new ArrayList<>(CollectionUtils.map(
					DashboardUtils.extractProjectIdsFromDashboard(dashboard.getDescriptor()), PublicProjectId::toString));

			if (isDashboardToDelete(projectsReferencedInDashboard, projectIdOrAlias)) {
				DashboardUtils.removeDashboardFromIndexes(dashboard.getId(), dashboardIndex,
						dashboardsMappingIndex);
			}
		}
	}

	/** If the given dashboard only references the given projectIdOrAlias, it is marked for deletion */
	private static boolean isDashboardToDelete(List<String> projectsReferencedInDashboard,
			Set<String> projectIdOrAlias) {
		Set<String> otherProjectsReferencedByDashboard = CollectionUtils
				.differenceSet(projectsReferencedInDashboard, projectIdOrAlias);
		// Example with the set {"p1","foo"}: a dashboard referencing ["p1","foo"] leaves an empty
		// difference and is deleted. One referencing ["p1","p2"] leaves {"p2"} and is kept. One
		// referencing nothing is never deleted.
		return !projectsReferencedInDashboard.isEmpty() && otherProjectsReferencedByDashboard.isEmpty();
	}

	@Override
	public ProjectServiceApi.ProjectUpdateResult editProject(String projectId, ProjectInfo newProjectInfo)
			throws StorageException {
		ProjectInfo oldProjectInfo = getProject(projectId);

		// The id in the body is checked before existence, so a mismatched id gives a 400 even when
		// the project does not exist.
		if (!projectId.equals(newProjectInfo.getId())) {
			throw new BadRequestException("May not put with different id.");
		}

		if (oldProjectInfo == null) {
			throw new NotFoundException("Project " + projectId + " does not exist!");
		}

		if (!oldProjectInfo.getId().equals(newProjectInfo.getId())) {
			throw new BadRequestException("This may not change the project's id.");
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		String newAlias = newProjectInfo.getAlias();
		// An empty alias is stored as null, so no project keeps an empty-string alias.
		if (StringUtils.isEmpty(newAlias)) {
			newProjectInfo.setAlias(null);
		} else {
			checkValidAlias(projectIndex, projectId, newAlias);
		}

		// The creation timestamp is always taken from the stored project, so a client cannot
		// change it through the body.
		newProjectInfo.setCreationTimestamp(oldProjectInfo.getCreationTimestamp());
		projectIndex.setProject(newProjectInfo);

		// The global index is written first and the per-project configuration second, which keeps
		// the name and alias in both places the same.
		updateProjectConfiguration(newProjectInfo);

		return new ProjectServiceApi.ProjectUpdateResult("success", true);
	}

	static String createErrorMessageForServiceCallUsingProjectAlias(String projectAlias) {
		return "Projects service can't be called with an alias: " + projectAlias;
	}

	/** Update the project configuration inside the projects meta repository. */
	private void updateProjectConfiguration(ProjectInfo projectInfo) throws StorageException {
		// Each project has its own storage system, in which its ProjectConfiguration lives in a
		// MetaIndex.
		SchemaAwareStorageSystem projectStorageSystem = getServiceInfo().getStorageLayer().openProjectStorageSystem(projectInfo.getId());
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setAlias(projectInfo.getAlias());

		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/** If alias is not valid throw. */
	private static void checkValidAlias(ProjectIndex projectIndex, String id, String alias)
			throws StorageException {
		// The character check comes before the uniqueness scan, so an alias with invalid
		// characters always gets this message.
		if (!ProjectConfigurationUtils.isValidIdOrAlias(alias)) {
			throw new BadRequestException("The alias contains invalid characters! Allowed characters are -_.a-zA-Z0-9");
		}

		// The scan skips projects that are being deleted, so their aliases can be taken. A project
		// may also keep or re-send its own alias, because matches with the same id are allowed.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			if (projectInfo.isDeleting()) {
				continue;
			}
			if (alias.equals(projectInfo.getAlias()) && !projectInfo.getId().equals(id)) {
				throw new BadRequestException("The alias is already in use by another project!");
			}
		}
	}
}
