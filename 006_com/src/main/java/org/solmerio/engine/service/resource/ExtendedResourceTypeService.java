/*
 * JAX-RS endpoint returning the extended resource types of an element at the commit given by the
 * 't' parameter, restricted to users with view permission on the project. The commit becomes a
 * history access option that opens both the extended type index and the architecture mapping
 * index. The request path is first resolved through the mapping index, and only the resolved path
 * is looked up in the type index. A path that cannot be resolved yields an empty set rather than
 * an error.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;

import java.util.EnumSet;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that retrieves the {@link EExtendedResourceType}s for the given path.
 */
@Path("api/projects/{project}/ext-resource-type")
public class ExtendedResourceTypeService extends ApiBase {

	/**
	 * Returns the list of {@link EExtendedResourceType extended types} of the given element for a
	 * certain point in time given by a
	 * {@link org.solmerio.engine.persistence.store.hist.HistoryAccessOption
	 * history access option} depending to unresolved commit.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get extended resource types", description = "Returns the extended resource types for an element.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EnumSet<EExtendedResourceType> getResourceTypes(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(
				commit);

		// Opened with the same history option as the mapping index, so types and path resolution
		// come from the same commit.
		ExtendedResourceTypeIndex extendedTypeIndex = openProjectIndex(
				ExtendedResourceTypeIndex.class, historyAccessOption);

		// The resolved path, not the request path, is the key later looked up in the type index.
		Optional<String> resolvedPath = ResourceServiceUtils
				.resolveUniqueArchitectureElementPath(uniformPath.toString(),
						openProjectIndex(
								MetricsToArchitectureMetricsMappingIndex.class,
								historyAccessOption));

		if (resolvedPath.isPresent()) {
			return extendedTypeIndex.getResourceTypes(resolvedPath.get());
		}
		// EnumSet.noneOf gives an empty set typed to the enum, so the caller receives a set in
		// every case.
		return EnumSet.noneOf(EExtendedResourceType.class);
	}
}
