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

/** Service to either provide all issues ids or a single issue. */
@ASolmeRioService(id = "issues", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides access to Bug tracker issues.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "UserResolvedMelnevoIssue|List<String>",
		description = "Returns the issue with the ID provided after the slash. If no issue ID is provided, returns "
				+ "the list of all available issue IDs.")
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(name = IssueService.COUNT_PARAMETER, description = "If no ID is "
		+ "provided and this parameter is set to true, the overall number of issues in the project is returned "
		+ "instead of the list of issues"), @ASolmeRioServiceParameterDoc(name = IssueService.DETAIL_PARAMETER, description = "If no ID is "
		+ "provided and this parameter is set to true, the overall number of issues in the project is returned "
		+ "instead of the list of issues") })
public class IssueService extends IssueServiceBase {

	/** This parameter is used to request the amount of all issues. */
	public static final String COUNT_PARAMETER = "count";

	/**
	 * This parameter is used to request a list of the detail informations of all issues.
	 * 
	 * <p>
	 * Note that this list of informations is limited to 100 elements in the result set. This restriction can be
	 * subverted by using the start and max parameters (see {@link IssueServiceBase})
	 */
	public static final String DETAIL_PARAMETER = "detailed";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Read permission is checked before the index is opened or any key is listed.
		getPermissions().checkReadCurrentProject();

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// The target is the part of the path after the service name. When it is empty, all issues
		// are addressed.
		String issueId = query.getTarget();

		List<String> allKeys = issueIndex.getAllKeys();

		// The id is matched to the stored key ignoring case, and the last matching key wins. With
		// no match the id is used unchanged, and a null lookup result is serialized as is.
		if (!StringUtils.isEmpty(issueId)) {
			for (String key : allKeys) {
				if (issueId.equalsIgnoreCase(key)) {
					issueId = key;
				}
			}
			MelnevoIssue result = issueIndex.getValue(issueId);
			if (result != null) {
				UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
				result = new UserResolvedMelnevoIssue(result, userAliasLookup);
			}
			return serializeObjectToHttp(result, query);
		}
		// The count parameter takes precedence over the detailed parameter.
		if (query.getBooleanParameter(COUNT_PARAMETER)) {
			return serializeObjectToHttp((allKeys.size()), query);
		} else if (query.getBooleanParameter(DETAIL_PARAMETER)){
			// The detailed list is paginated and sorted by the base class and defaults to 100
			// issues.
			return serializeObjectToHttp(getIssuesByIdAndSorted(query, allKeys), query);
		}


		// Without the count or detailed parameter, all keys are returned without pagination.
		return serializeObjectToHttp(allKeys, query);
	}

}
