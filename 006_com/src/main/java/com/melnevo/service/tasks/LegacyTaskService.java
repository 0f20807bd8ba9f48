/*
 * Serves the older p/{project}/tasks paths by getting a TaskService instance from the JAX-RS
 * resource context on each call and forwarding the request to it. Each endpoint declares the
 * project VIEW permission through its annotation before it forwards anything. The class holds no
 * state besides the injected context.
 */
package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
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

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Service for the old task API paths that delegates to {@link TaskService} and
 * is hidden from the Swagger API doc.
 */
@Hidden
@Path("p/{project}/tasks")
public class LegacyTaskService extends ApiBase {

    /**
     * Injected by the JAX-RS runtime; getResource on it yields a container-managed TaskService, so
     * that service's own injections are in place, which constructing it with new would not give.
     */
    @Context
    private ResourceContext resourceContext;

    @GET
    @Path("{id}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public TaskService.TaskWithDetailedFindings getTask(
            @Parameter(description = "ID of the requested task") @PathParam("id") String taskId
    ) throws StorageException {
        TaskService resource = resourceContext.getResource(TaskService.class);
        return resource.getTask(taskId);
    }

    /**
     * The return type is Object because the body's shape depends on with-count: either the counted
     * variant or the plain list of resolved tasks.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public Object getTasks(@BeanParam TaskServiceQueryOptions params, @QueryParam("with-count") boolean withCount)
            throws StorageException {
        TaskService resource = resourceContext.getResource(TaskService.class);
        // with-count is a primitive boolean, so an absent query parameter arrives as false and
        // selects the plain list.
        if (withCount) {
            return resource.getTasksWithCount(params);
        }

        return resource.getResolvedTasks(params);
    }

    @PUT
    @Path("{id}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
    public Response putTask(
            @Parameter(description = "ID of the task to create/update") @PathParam("id") int taskId,
            @RequestBody Task task,
            @QueryParam("keep-findings") boolean shouldKeepFindings
    ) throws StorageException {
        TaskService resource = resourceContext.getResource(TaskService.class);
        // ID 0 stands for a new task, so it goes to postTask without the path ID. Any other ID
        // updates that task, passing keep-findings along.
        if (taskId == 0) {
            resource.postTask(task);
        } else {
            resource.putTask(taskId, shouldKeepFindings, task);
        }
       // Both branches reply with the same generic success result; exceptions from TaskService
       // propagate instead of reaching this line.
       return SolmeRioServiceBase.createSuccessResult().convertToResponse();
    }

}
