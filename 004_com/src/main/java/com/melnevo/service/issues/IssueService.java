/*
 * Answers GET requests for the project's bug tracker issues after a read permission check. It
 * opens the project's IssueIndex and branches on the request target. A non-empty target is looked
 * up as a single issue ID, and a found issue is wrapped so its assignee and author are resolved
 * through a user alias lookup. An empty target returns one of three things: the number of all
 * issue IDs, a page of full issues through the paging helper inherited from IssueServiceBase, or
 * the plain list of IDs.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.string.StringUtils;

/** Service which returns all requested issues. */
@ASolmeRioService(id = "issues", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides access to Bug tracker issues.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "UserResolvedMelnevoIssue|List<String>",
		description = "Returns the issue with the ID provided after the slash. If no issue ID is provided, returns the list of all available issue IDs.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = IssueService.COUNT_PARAMETER, description = "If no ID is provided and this parameter is set to true, the overall number of issues in the project is returned instead of the list of issues"),
		@ASolmeRioServiceParameterDoc(name = IssueService.DETAIL_PARAMETER, description = "If no ID is provided and this parameter is set to true, the overall number of issues in the project is returned instead of the list of issues") })
public class IssueService extends IssueServiceBase {

	/** {@value} */
	public static final String COUNT_PARAMETER = "count";

	/** {@value} */
	public static final String DETAIL_PARAMETER = "detailed";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// This runs before any index is opened, so a check that throws ends the request before
		// issue data is read.
		getPermissions().checkReadCurrentProject();

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		String issueId = query.getTarget();

		// The target is the part of the path after the slash; an empty target falls through to the
		// listing branches below.
		if (!StringUtils.isEmpty(issueId)) {
			MelnevoIssue issue = issueIndex.getValue(issueId);
			// An unknown ID leaves issue as null, and that null is serialized as is rather than
			// turned into an error.
			if (issue != null) {
				issue = new UserResolvedMelnevoIssue(issue, UserAliasLookup.createInstance(getGlobalStorageSystem()));
			}
			return serializeObjectToHttp(issue, query);
		}

		List<String> allKeys = issueIndex.getAllKeys();

		// The count flag is tested first, so a query with both count=true and detailed=true gets
		// only a number such as 42.
		if (query.getBooleanParameter(COUNT_PARAMETER)) {
			return serializeObjectToHttp(allKeys.size(), query);
		} else if (query.getBooleanParameter(DETAIL_PARAMETER)) {
			// The start and max paging parameters apply only in this branch; the count and plain
			// ID list branches always cover all keys.
			return serializeObjectToHttp(getIssuesById(query, allKeys), query);
		} else {
			return serializeObjectToHttp(allKeys, query);
		}
	}
}
