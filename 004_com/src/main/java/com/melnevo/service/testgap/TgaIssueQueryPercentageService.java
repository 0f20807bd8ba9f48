/*
 * Serves a project-scoped web request that runs an issue query and reports Test Gap statistics for
 * each matched issue, plus a summary across all of them. processCrossAnnotationQuery overrides the
 * cross-annotation base class hook. It first rejects execution-only coverage options, then gets
 * assessed Test Gap data per issue id from TgaServiceUtils and reduces each to per-state counts
 * that it feeds to IssueQueryResult. IssueQueryResult keeps a running total of those counts and
 * rebuilds its summary after every issue, and the whole result is serialized as the response.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceOptions;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Returns the Test Gap statistics for the issues selected by an issue query, per issue and summed up over all issues.
 */
@ASolmeRioService(id = "tga-issue-query-percentage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Test Gap percentage for the given issue query. Does not support execution only.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(IssueQueryResult|String)", description = "Returns the Test Gap percentage for the given issue query and for each selected issue. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", required = true, description = "The issue query."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive). If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.") })
public class TgaIssueQueryPercentageService extends CrossAnnotationServiceBase {

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		// The check runs before the issue query is processed, so an execution-only request fails
		// with a bad-request error before any Test Gap data is assessed.
		if (coverageSourceOptions.isExecutionOnly()) {
			throw new BadRequestException("This service does not support the execution only flag");
		}

		Map<String, AssessedTgaData> dataPerIssue = TgaServiceUtils.processIssueQuery(query, getServiceInfo());
		IssueQueryResult result = new IssueQueryResult();
		// Each issue's assessed data is collapsed into a count of methods per Test Gap state;
		// adding it both stores that issue's statistics and grows the summary totals.
		dataPerIssue
				.forEach((issueId, assessedData) -> result.addIssue(issueId, TgaAggregationUtils.countStates(assessedData)));

		return serializeObjectToHttp(result, query);
	}

	// Figures for one issue or for the summary, all derived once in the constructor from a count
	// of methods per Test Gap state; the class has no accessors, and its final fields carry the
	// values into the serialized result.
	@ExportToJavaScript
	private static class IssueStatistics {

		private final double testGapRatio;

		private final double untestedAddedMethodsRatio;

		private final double untestedChangedMethodsRatio;

		private final int numberOfTestGaps;

		private final int numberOfChangedMethods;

		private IssueStatistics(CounterSet<ETestGapState> states) {
			testGapRatio = TgaAggregationUtils.calculateRatio(false, states);
			numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
			untestedAddedMethodsRatio = TgaAggregationUtils.calculateUntestedAddedMethodsRatio(states);
			untestedChangedMethodsRatio = TgaAggregationUtils.calculateUntestedChangedMethodsRatio(states);
			// The changed-method count is the total over all states, so counts of 2 and 3 in two
			// states give 5.
			numberOfChangedMethods = states.getTotal();
		}

	}

	// Response body holding statistics per issue id and a summary built from the summed state
	// counts, not from averaged per-issue ratios.
	@ExportToJavaScript
	static class IssueQueryResult {

		private final Map<String, IssueStatistics> issueStatistics = new HashMap<>();

		/**
		 * Starts from an empty count so that a query matching no issues still has a summary, with
		 * zero changed methods.
		 */
		private IssueStatistics summary = new IssueStatistics(new CounterSet<>());

		/**
		 * Running sum of every added issue's state counts; it is marked transient so that it is
		 * not part of the serialized state, and only the summary derived from it is.
		 */
		private final transient CounterSet<ETestGapState> totalStateCount = new CounterSet<>();

		private void addIssue(String issueId, CounterSet<ETestGapState> states) {
			issueStatistics.put(issueId, new IssueStatistics(states));
			totalStateCount.add(states);
			// Rebuilt from the running totals after each issue so the summary reflects every issue
			// added so far; for example, issues with 3 and 5 changed methods yield a summary of 8,
			// and its ratios come from the combined counts.
			summary = new IssueStatistics(totalStateCount);
		}

		/** Returns the statistics summed up over all issues. */
		public IssueStatistics getSummary() {
			return summary;
		}

		public Map<String, IssueStatistics> getIssueStatistics() {
			return issueStatistics;
		}

	}

}
