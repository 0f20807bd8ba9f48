/*
 * Exposes the issue-based finding churn over GET by serializing the per-commit churn lists that
 * the base class builds for the issue ID in the request target.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;

import java.util.List;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * For a given issue, returns a list of filtered {@link FindingChurnList}s for every commit within the issue.
 */
@ASolmeRioService(id = "finding-churn-issue/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides a list of all findings churns (i.e. the list of added and deleted findings) for every commit within an issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<FindingChurnList>", description = "Returns the a list of all findings churns for the issue specified after the slash in the URL.")
public class FindingChurnsByIssueService extends FindingChurnsByIssueServiceBase {

	/**
	 * Is reached only when the issue has commits, because the base class answers an issue with no
	 * commits with an empty list itself; the list arrives without null entries, with death commits
	 * set and findings already filtered.
	 */
	@Override
	protected HttpResult createResult(List<FindingChurnList> allChurns, HttpQuery query) {
		return serializeObjectToHttp(allChurns, query);
	}

}
