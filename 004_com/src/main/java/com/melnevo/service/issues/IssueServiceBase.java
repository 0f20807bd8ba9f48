/*
 * Provides paging shared by the issue services. getIssuesById reads the start and max query
 * parameters and cuts a window out of a caller-supplied ID list. It then loads the full issue for
 * each ID in that window from the project's IssueHistoryIndex. Subclasses decide which IDs to pass
 * in; this class only validates the parameters and maps IDs to issues.
 */
package com.melnevo.service.issues;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.START_INDEX_PARAMETER, description = "If this parameter is given, the issues returned will start from this index (0 based), i.e. the first 'start' issues in the list will be skipped.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.MAX_RESULTS_PARAMETER, description = "The maximal number of issues to return. May be 0.", required = false) })
public abstract class IssueServiceBase extends SolmeRioServiceBase {

	/** {@value} */
	public static final String START_INDEX_PARAMETER = "start";

	/** {@value} */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/** The maximal number of results to return if no other is given. */
	protected static final int MAX_RESULTS_DEFAULT = 100;

	/** Returns a list of issues for the given issue IDs. */
	protected List<MelnevoIssue> getIssuesById(HttpQuery query, List<String> issueIds)
			throws StorageException, BadRequestException {
		// Without a max parameter at most 100 issues are returned.
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_RESULTS_DEFAULT);
		int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);
		// Negative values are rejected, but max=0 is allowed and yields an empty list.
		if (maxResults < 0 || startIndex < 0) {
			throw new BadRequestException("Parameters '" + START_INDEX_PARAMETER + "' and '" + MAX_RESULTS_PARAMETER
					+ "' must not be negative.");
		}

		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);

		List<MelnevoIssue> issues = Collections.emptyList();
		// A start at or beyond the list size returns the empty list without creating a sublist,
		// which would otherwise fail for a start past the end.
		if (startIndex < issueIds.size()) {
			// The end is clamped to the list size; for example, 250 IDs with start=200 and max=100
			// give subList(200, 250), which is 50 issues.
			List<String> subList = issueIds.subList(startIndex, Math.min(issueIds.size(), startIndex + maxResults));
			// Each ID in the window is passed to getById, and the throws clause lets a
			// StorageException from a lookup reach the caller.
			issues = CollectionUtils.mapWithException(subList, index::getById);
		}
		return issues;
	}

}
