/*
 * Lists, for every project the caller can see, the project's alias or id together with its test
 * coverage partitions. The visible project ids come from the caller's permissions and are resolved
 * through the global project index. For each project, that project's partition index is opened and
 * read. Nothing is opened when no project is visible.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/**
 * Retrieves all partitions that contain test information for one or more projects.
 */
@Path("api/test-coverage/partitions")
@ServiceType(value = EServiceType.WEB_UI)
public class GlobalTgaPartitionsService extends ApiBase {

	/**
	 * Returns the test coverage partitions of all projects visible to the user.
	 */
	@GET
	@Operation(summary = "Get test coverage partitions", description = "Returns a the available test coverage partitions. Each object contains a project and it's test partitions.", tags = { "Test Coverage" })
	@RequiresNoPermission(
			description = "Only partitions are returned for which the user has view permissions.")
	public List<ProjectPartitionsInfo> getAllPartitions() throws StorageException {
		// Returned as it is, so a caller with no visible projects gets an empty list rather than
		// an error.
		List<ProjectPartitionsInfo> projectPartitions = new ArrayList<>();

		// Visibility filtering happens here, which is why the endpoint itself requires no
		// permission.
		List<String> idsOfVisibleProjects = getPermissions().getVisibleProjects(false, false, false);
		// Returning early skips opening the global project index when there is nothing to look up.
		if (idsOfVisibleProjects.isEmpty()) {
			return projectPartitions;
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// Only projects whose ids the project index resolves are iterated, so a visible id without
		// a project entry adds no row.
		for (ProjectInfo projectInfo : projectIndex.getValues(idsOfVisibleProjects)) {
			// Each project has its own storage system, so the partition index is opened once per
			// project rather than shared.
			ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(projectInfo.getId())
					.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
			// The alias is preferred over the id, so the label matches what users see for the
			// project.
			projectPartitions
					.add(new ProjectPartitionsInfo(projectInfo.getProjectAliasOrId(), partitionIndex.getCoveragePartitions()));
		}

		return projectPartitions;
	}
}
