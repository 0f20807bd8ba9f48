package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service API for downloading anonymized source code.
 */
public interface IAnonymizedSourceCodeDownloadServiceApi {

	/**
	 * Starts a anonymized file download.
	 */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Operation(summary = "Download anonymized source code", description = "Starts a download of the anonymized source code file at the given uniform path", responses = {
			@ApiResponse(responseCode = "404", description = "If no file is available at the given uniform path.") },
			tags = { "Source Code" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response getCode(
			@Parameter(description = "The uniform path of the source code file to be downloaded in anonymized form.", required = true)
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit for which the source code should be downloaded in anonymized form.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws NotFoundException, StorageException;
}
