/*
 * Returns the probe coverage stored for one uniform path at the commit passed as "t", read from
 * the probe coverage index. When coverage for the file exists in several partitions, only the
 * first one is returned and a warning lists the partitions. When there is none, the method returns
 * null, which the operation documents as a 204 response.
 */
package com.melnevo.service.resource;

import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for querying Probe coverage from a {@link ProbeCoverageIndex}.
 */
@Path("api/projects/{project}/probe-coverage")
public class ProbeCoverageService extends ApiBase {

	/** Gets probe coverage for an element. */
	@GET
	@Operation(summary = "Get probe coverage", description = "Returns the probe coverage data for an element.", responses = @ApiResponse(responseCode = "204", description = "No probe coverage is available for the given uniformPath."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{uniformPath: .*}")
	public ProbeCoverageInfo getProbeCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// The commit descriptor selects which history state of the index is read.
		ProbeCoverageIndex probeCoverageIndex = openProjectIndex(ProbeCoverageIndex.class, determineHistoryOption(commit));
		List<ProbeCoverageInfo> probeCoverageInfos = probeCoverageIndex.getAllCoverageForFile(uniformPath);
		// The warning is logged before the empty check, but it only fires for two or more entries.
		if (probeCoverageInfos.size() > 1) {
			getLogger().warn("Got probe coverage in multiple partitions which is not supported, choosing first one: "
					+ probeCoverageIndex.getPartitions());
		}
		if (probeCoverageInfos.isEmpty()) {
			// Null is returned here rather than an empty object, matching the documented 204
			// response.
			return null;
		}

		return probeCoverageInfos.get(0);
	}

}
