/*
 * Answers a project-scoped GET request with a findings summary for the resource subtree named by
 * the query target. process checks read permission on the current project and collects the
 * findings below the cleaned path. It narrows them by baseline, blacklist, assessment, regex and
 * task relation in that order, each step taking the previous step's list.
 * FindingsSummaryCalculator then turns the result into the serialized response.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.task.TaskIndex;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for requesting a finding summary.
 */
@ASolmeRioService(id = "findings-summary", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Returns the list of finding summaries for a resource sub-tree.")
@ASolmeRioServiceMethodDoc(returnValue = "List<FindingsSummaryCategoryInfo>", method = EHttpMethod.GET, description =
		"Returns the finding summaries for the element provided after the slash.")
@ASolmeRioServiceParameterDoc(name = "reportCategoriesWithoutFindings", description = "Whether finding categories without findings will be included.")
public class FindingsSummaryService extends FilteredFindingsServiceBase {

	/**
	 * Parameter whether to include finding categories that do not contain any findings.
	 */
	public static final String REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME = "reportCategoriesWithoutFindings";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// The cleaned target, with a trailing "/" stripped, becomes the root path under which
		// findings are collected recursively.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// The history option is read from the query, and the baseline and blacklist filters run
		// before the filter settings built from the query are applied.
		List<TrackedFinding> findings = getFindingsRecursive(uniformPath, determineHistoryOption(query));
		findings = filterByBaseline(query, findings);
		findings = applyBlacklistFilter(query, findings);

		// One settings object built from the query drives all three following filters, so each
		// filter sees the same request parameters.
		FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);
		List<TrackedFinding> filteredFindings = FindingFilterUtils.filterByAssessment(findings, filterSettings);
		filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings, filterSettings);
		// Task-related filtering needs the project's task index, which is opened here for each
		// request.
		filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings,
				openProjectIndex(TaskIndex.class, null), filterSettings);

		// This flag tells the calculator whether categories that end up with no findings still
		// appear in the summary.
		boolean reportCategoriesWithoutFindings = query.getBooleanParameter(REPORT_CATEGORIES_WITHOUT_FINDINGS_PARAMETER_NAME);
		return serializeObjectToHttp(FindingsSummaryCalculator.createFindingsSummary(filteredFindings,
				reportCategoriesWithoutFindings, getServiceInfo()), query);
	}

}
