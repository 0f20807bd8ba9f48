/*
 * Computes a TGA summary for one issue, identified by the path. It checks the cross-annotation
 * projects first, then preloads the commit-to-issue mapping cache for just this issue. It builds a
 * single-issue request from the options and that cache, fetches and assesses the data, and turns
 * the state counts into the summary. The POST variant reads the options from the body and calls
 * the GET method.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.IssueCoverageSourceOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.query.TgaSingleIssueRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.Collections;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * TGA summary endpoint for single issues.
 */
@Path("api/projects/{project}/issues/{issueId}/tga-summary")
public class IssueTgaSummaryService extends ApiBase {

	/**
	 * Computes the TGA summary for an issue.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA summary", description = "Retrieves the TGA summary for a single issue.", tags = {
			"Test Gap Analysis", "Issues" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public TgaSummary getIssueTgaSummary(@PathParam("issueId") String issueId,
			@BeanParam IssueCoverageSourceOptions coverageSourceOptions) throws StorageException {
		// Comes before any cache or request is built, so a caller missing access to a referenced
		// project triggers no index work.
		CrossAnnotationServiceBase.checkCrossAnnotationPermissions(coverageSourceOptions,
				getGlobalStorageSystem(), getPermissions());

		// The cache is filled for a one-element list holding only this issue id and is handed to
		// the request below, which must receive it already preloaded.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(getServiceInfo(),
						Collections.singletonList(issueId));
		// The options supply the coverage settings, and the mapping cache links commits to the
		// issue.
		TgaSingleIssueRequest request = TgaSingleIssueRequest.createFromIssueCoverageSourceOptions(issueId,
				coverageSourceOptions, getServiceInfo(), mappingIndexCache);

		// Fetching and assessment happen in one call; the result holds the per-method test gap
		// states.
		AssessedTgaData assessedData = request.fetchAndAssessData();

		// Unlike the issue-query endpoint, there is only one data set, so its counts are used
		// directly without summing.
		return new TgaSummary(TgaAggregationUtils.countStates(assessedData));
	}

	/** (equivalent to {@link #getIssueTgaSummary(String, IssueCoverageSourceOptions)}) */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get TGA Summary", description = "Retrieves the TGA summary for a single issue. Is equivalent to the GET endpoint, but allows to work around too long URLs. However GET should be preferred as the GET request is cachable.", tags = {
			"Test Gap Analysis", "Issues" })
	public TgaSummary postIssueTgaSummary(@PathParam("issueId") String issueId,
			@RequestBody IssueCoverageSourceOptions coverageSourceOptions) throws StorageException {
		// Reuses the GET logic, including the permission check.
		return getIssueTgaSummary(issueId, coverageSourceOptions);
	}

}
