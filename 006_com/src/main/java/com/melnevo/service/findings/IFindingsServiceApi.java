package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** API interface for tracked findings of Melnevo's internal analysis */
public interface IFindingsServiceApi {

	/** Tag documentation for findings. */
	String FINDINGS_TAG = "Findings";

	/** Returns a tracked finding with the given id from the current index. */
	@GET
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding", description = "Retrieves a finding by its ID.", tags = {
			FINDINGS_TAG })
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	TrackedFinding getFinding(@PathParam("id") String findingId,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor)
			throws ServiceException, StorageException;

	/**
	 * Returns a tracked finding with the given id from the current (or the given)
	 * index with additional information about the introduction or removal.
	 *
	 * @see FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo
	 */
	@GET
	@Path("{id}/with-diff-info")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding with diff information", description =
			"Retrieves a finding by its ID with additional information on when and where the finding was introduced or removed.", tags
			= {FINDINGS_TAG})
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo getFindingWithDiffInfo(
			@PathParam("id") String findingId, @QueryParam("t") @Parameter(description = "" + "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor) throws ServiceException, StorageException;

	/** Returns a list of siblings for the given finding. */
	@GET
	@Path("{id}/siblings")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get sibling findings", description =
			"Returns all sibling findings "
					+ "of the given finding. Only searches for siblings in the same findings partition. "
					+ "The finding "
					+ "with the given finding id is not included in the list.", tags = {
			FINDINGS_TAG
	})
	List<TrackedFinding> getFindingSiblings(
			@PathParam("id") String findingId, @QueryParam("t") UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException;

}
