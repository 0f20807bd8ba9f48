/*
 * Returns every test coverage partition recorded for the requested project across all branches. It
 * opens that project's partition index and returns its list of coverage partitions as given.
 * Project-level VIEW permission guards the call.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Retrieves all partitions across all branches that contain test information for the given project.
 */
@Path("api/projects/{project}/test-coverage/all-partitions")
@ServiceType(value = EServiceType.WEB_UI)
public class TgaCrossBranchPartitionsService extends ApiBase {

	/**
	 * Returns all existing test coverage partitions of the given project.
	 */
	@GET
	@Operation(summary = "Get all test coverage partitions", description = "Returns the all available test coverage partitions of the project across all branches.", tags = {
			"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllPartitions() throws StorageException {
		// Opened through the request's project scope, so only the project named in the path is
		// read.
		ExternalAnalysisPartitionIndex partitionIndex = openProjectIndex(ExternalAnalysisPartitionIndex.class,
				null);
		// The list is returned without sorting or filtering.
		return partitionIndex.getCoveragePartitions();
	}

}
