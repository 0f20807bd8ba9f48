package org.solmerio.engine.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;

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
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service API for downloading source code.
 */
public interface ISourceCodeDownloadServiceApi {

	/**
	 * Starts a file download.
	 */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Operation(summary = "Download source code", description = "Starts a download of the source code file at the given uniform path", responses = {
			@ApiResponse(responseCode = "404", description = "If no file is available at the given uniform path.") },
			tags = { "Source Code" })
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response getCode(
			@Parameter(description = "The uniform path of the source code file to be downloaded.", required = true)
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit for which the source code should be downloaded.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws NotFoundException, StorageException;
}
