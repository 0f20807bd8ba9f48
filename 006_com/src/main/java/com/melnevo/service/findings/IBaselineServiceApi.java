package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * API for retrieving baseline information
 */
@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
public interface IBaselineServiceApi {

	/**
	 * Returns all baselines defined for the current project.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all baselines", description = "Returns a list of all configured baselines for the " +
			"project.", tags = "Baselines")
	List<BaselineInfo> getAllBaselines() throws StorageException;

	/**
	 * Returns the baseline with the given {@code baselineName} for the current project.
	 */
	@GET
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get baseline", description = "Returns details on a configured baseline.",
			tags = "Baselines")
	BaselineInfo getBaseline(@PathParam("baseline") String baselineName) throws StorageException;

	/**
	 * Creates or updates a baseline with the given {@code baselineName} on the current project.
	 */
	@PUT
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Operation(summary = "Update baseline", description = "Creates a new or updates an existing baseline.",
			tags = "Baselines")
	void createOrUpdateBaseline(@PathParam("baseline") String baselineName, @RequestBody(required = true) BaselineInfo baselineInfo) throws StorageException;

	/**
	 * Deletes a baseline with the given {@code baselineName} on the current project.
	 */
	@DELETE
	@Path("{baseline}")
	@Operation(summary = "Delete baseline", description = "Deletes a baseline.", tags = "Baselines")
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	void deleteBaseline(@PathParam("baseline") String baselineName) throws StorageException;
}
