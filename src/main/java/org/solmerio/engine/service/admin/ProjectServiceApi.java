package org.solmerio.engine.service.admin;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** REST API for reading, editing and deleting projects. */
public interface ProjectServiceApi {

	/** Name of the path parameter holding the project id. */
	String PROJECT_PARAMETER = "project";

	/** Returns the projects visible to the current user. */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresNoPermission(description = "Only projects visible to the user are returned.")
	List<ProjectInfo> getAllProjects(@QueryParam("include-deleting") boolean includeDeleting,
			@QueryParam("include-reanalyzing") boolean includeReanalyzing) throws StorageException;

	/** Returns the aliases (or ids) of the projects visible to the current user. */
	@GET
	@Path("aliases")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresNoPermission(description = "Only projects visible to the user are returned.")
	String[] getAllProjectAliases(@QueryParam("include-deleting") boolean includeDeleting,
			@QueryParam("include-reanalyzing") boolean includeReanalyzing) throws StorageException;

	/** Returns the project with the given id or alias, or <code>null</code> if there is none. */
	@GET
	@Path("{" + PROJECT_PARAMETER + "}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	ProjectInfo getProject(@PathParam(PROJECT_PARAMETER) String projectId) throws StorageException;

	/** Deletes the project. */
	@DELETE
	@Path("{" + PROJECT_PARAMETER + "}")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	void deleteProject(@PathParam(PROJECT_PARAMETER) String projectId, @QueryParam("force-delete") boolean forceDelete,
			@QueryParam("delete-all-assignments") boolean deleteAllAssignments,
			@QueryParam("delete-all-dashboards") boolean deleteAllDashboards)
			throws StorageException, UnauthorizedException;

	/** Replaces the information of the project (whose id may not change). */
	@PUT
	@Path("{" + PROJECT_PARAMETER + "}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	ProjectUpdateResult editProject(@PathParam(PROJECT_PARAMETER) String projectId, ProjectInfo newProjectInfo)
			throws StorageException;

	/** The result of creating or updating a project. */
	class ProjectUpdateResult {

		/** Describes the result, e.g. "success" or an error message. */
		public final String message;

		/** Whether the update succeeded. */
		public final boolean successful;

		/** Constructor. */
		public ProjectUpdateResult(String message, boolean successful) {
			this.message = message;
			this.successful = successful;
		}
	}
}
