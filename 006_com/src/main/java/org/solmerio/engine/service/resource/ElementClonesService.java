/*
 * Answers GET requests for the clones of one element or of a whole path subtree, after checking
 * read access to the current project. The target path is cleaned and stripped of a trailing slash,
 * and the clone list index is opened at the requested point in history. The recursive flag then
 * chooses between a single key lookup and a prefix scan whose per-element clone lists are
 * flattened into one result list.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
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
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ASolmeRioService Service} returning all clones belonging to a resource.
 * 
 */
@ASolmeRioService(id = "clones/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the list of clones for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CloneInfo>", description = "Returns the clones for the element provided after the slash. "
		+ "For recursive queries, these are all clones found in the sub-tree.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and "
				+ "results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, "
				+ "followed by a colon.") })
public class ElementClonesService extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// The permission check runs before any index is opened, so a caller without read access
		// never reaches the storage.
		getPermissions().checkReadCurrentProject();
		// After cleaning, a trailing slash is stripped so that e.g. 'src/main/' and 'src/main'
		// look up the same key 'src/main'.
		String uniformPath = StringUtils
				.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		CloneListIndex index = openProjectIndex(CloneListIndex.class,
				determineHistoryOption(query));

		boolean recursive = query.getBooleanParameter("recursive");

		// A missing key gives an empty list instead of null, so a non-recursive query always
		// serializes a list.
		if (!recursive) {
			return serializeObjectToHttp(Optional
					.ofNullable(index.getValue(uniformPath))
					.orElseGet(() -> new ArrayList<>()), query);
		}

		// Every index key beginning with the path is returned together with its clone list.
		PairList<String, ArrayList<CloneInfo>> classes = index
				.getEntriesStartingWith(uniformPath);

		List<CloneInfo> result = new ArrayList<>();
		// The clone lists of all matching elements are concatenated in the order the pair list
		// holds them, so a clone stored under several elements appears once per element.
		for (int i = 0; i < classes.size(); ++i) {
			result.addAll(classes.getSecond(i));
		}

		return serializeObjectToHttp(result, query);
	}
}
