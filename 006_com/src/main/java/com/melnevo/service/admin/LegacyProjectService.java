/*
 * Serves the older "projects" REST path by forwarding each request to a ProjectService obtained
 * from the JAX-RS resource context, so both paths share one implementation of listing, lookup,
 * deletion and update. Each handler fetches that resource on every call, picks which
 * ProjectService method to call from its query flags, and returns the result as is. The delete
 * handler is the one exception: it wraps the outcome in a success response. Permissions come from
 * the annotations, except in the non-exists branch of getProject, which checks read access itself.
 */
package com.melnevo.service.admin;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.logging.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Legacy projects service, which provides a subset of the projects service functionality available in the new resource
 * using jersey.
 */
@Path("projects")
@Hidden
public class LegacyProjectService extends ApiBase {

	/**
	 * Injected by JAX-RS and used to obtain ProjectService through the container, so that the
	 * delegate receives its own injected context instead of being built with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Returns all accessible projects */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Object getAllProjects(@QueryParam("include-deleting") boolean includeDeleting,
			@QueryParam("include-reanalyzing") boolean includeReanalyzing,
			@QueryParam("detail") @DefaultValue("false") boolean detail)
			throws StorageException {
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		// With the default detail=false only the alias strings visible to the caller are returned.
		// With detail=true full ProjectInfo objects are returned, filtered by VIEW permission on
		// id or alias.
		if (detail) {
			return resource.getAllProjects(includeDeleting, includeReanalyzing);
		} else {
			return resource.getAllProjectAliases(includeDeleting, includeReanalyzing);
		}
	}

	/** Returns the project with the specified id, or whether such a project exists. */
	@GET
	@Path("{projectId}")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@RequiresNoPermission
	public Object getProject(@PathParam("projectId") String projectId,
			@QueryParam("exists") boolean exists) throws StorageException, ServiceException {

		ProjectService resource = resourceContext.getResource(ProjectService.class);
		// The exists branch runs no permission check and only returns a boolean. A value that is
		// only another project's alias still fails with a 400 from ProjectService.getProject
		// instead of yielding false.
		if (exists) {
			return resource.getProject(projectId) != null;
		} else {
			// The method is annotated as requiring no permission, so read access must be checked
			// here before the full project data is returned.
			getPermissions().checkReadInProject(projectId);
			return resource.getProject(projectId);
		}
	}

	/** Deletes a project. */
	@DELETE
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@MelnevoServiceCriticalEvent(value = "Project deletion event")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response deleteProject(@PathParam("project") String projectId,
			@QueryParam("force-delete") boolean  forceDelete,
			@QueryParam("delete-all-assignments") boolean deleteAllAssignments,
			@QueryParam("delete-all-dashboards") boolean deleteAllDashboards)
			throws StorageException, UnauthorizedException {
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		// Deletion only marks the project and queues a background job, so success means the
		// removal was scheduled.
		resource.deleteProject(projectId, forceDelete, deleteAllAssignments, deleteAllDashboards);
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/**
	 * Performs a whole update of a project. The body must contain the changed ProjectInfo. The project id may not be
	 * changed.
	 *
	 * @return {@link ProjectServiceApi.ProjectUpdateResult} (200). If alias was changed and the new alias is not valid
	 *         or not unique (400). If tried to change the id (400).
	 */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public ProjectServiceApi.ProjectUpdateResult editProject(
			@PathParam("project") String projectId,
			@RequestBody ProjectInfo newProjectInfo
	) throws StorageException {
		// The 400 and 404 cases listed above are thrown as JAX-RS exceptions from inside
		// ProjectService.editProject.
		ProjectService resource = resourceContext.getResource(ProjectService.class);
		return resource.editProject(projectId, newProjectInfo);
	}

}
