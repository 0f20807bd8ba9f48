/*
 * Answers an issue query with one TGA summary that adds up the test gap states of every matched
 * issue. The cross-annotation projects named in the options are checked first, so no data is
 * fetched for a caller lacking read access to any of them. TgaServiceUtils then yields assessed
 * data per issue, and the per-issue state counts are summed into a single counter. The POST
 * variant takes the options from the request body and runs the same method.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.IssueCoverageSourceOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.Collection;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * TGA summary endpoint for issue queries.
 */
@Path("api/projects/{project}/issue-query/tga-summary")
public class IssueQueryTgaSummaryService extends ApiBase {

	/**
	 * Computes the TGA summary for all issues matched by the query.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get Issue Query TGA Summary", description = "Retrieves the TGA summary for a set of issues matched by the given query.", tags = {
			"Test Gap Analysis", "Issues" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public TgaSummary getIssueTgaSummary(
			@Parameter(description = "The issue query", required = true) @QueryParam("query") String query,
			@BeanParam IssueCoverageSourceOptions coverageSourceOptions) throws ServiceException, StorageException {
		// Throws ForbiddenException listing every unreadable cross-annotation project, so the 403
		// names all of them at once rather than only the first.
		CrossAnnotationServiceBase.checkCrossAnnotationPermissions(coverageSourceOptions,
				getGlobalStorageSystem(), getPermissions());

		// Yields one assessed data set per matched issue; the query string is passed through
		// unparsed.
		Collection<AssessedTgaData> dataPerIssue = TgaServiceUtils
				.processIssueQuery(getServiceInfo(), query, coverageSourceOptions);

		// Starts empty, so a query that matches no issue produces a summary built from an empty
		// counter.
		CounterSet<ETestGapState> totalStateCount = new CounterSet<>();
		// Counts are summed per state across issues: for example, 2 untested methods in one issue
		// and 3 in another give 5 untested in total.
		dataPerIssue.forEach(assessedData -> totalStateCount.add(TgaAggregationUtils.countStates(assessedData)));

		return new TgaSummary(totalStateCount);
	}

	/** (equivalent to {@link #getIssueTgaSummary(String, IssueCoverageSourceOptions)}) */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get Issue Query TGA Summary", description = "Retrieves the TGA summary for a set of issues matched by the given query. Is equivalent to the GET endpoint, but allows to work around too long URLs. However GET should be preferred as the GET request is cachable.", tags = {
			"Test Gap Analysis", "Issues" })
	public TgaSummary postIssueTgaSummary(
			@Parameter(description = "The issue query", required = true) @QueryParam("query") String query,
			@RequestBody IssueCoverageSourceOptions coverageSourceOptions)
			throws ServiceException, StorageException {
		// Delegates directly, so the POST path also performs the cross-annotation check and the
		// same aggregation.
		return getIssueTgaSummary(query, coverageSourceOptions);
	}

}
