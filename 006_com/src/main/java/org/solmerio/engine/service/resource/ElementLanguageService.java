/*
 * Reports the language of one element, or null when it cannot be found. After the read-permission
 * check and path normalisation, the path is resolved through the architecture mapping index to a
 * single element path. That resolved path only selects which content index to open, while the
 * lookup inside it still uses the original path. Both indexes are read with the same history
 * access option, so they describe the same point in time.
 */
package org.solmerio.engine.service.resource;

import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ASolmeRioService Service} returning the {@link ELanguage} for the given
 * element.
 */
@ASolmeRioService(id = "element-language/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the language of an element.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the language of the element for the uniform path"
		+ " given after the slash as ELanguage. Returns null for non-existing elements.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and "
				+ "results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, "
				+ "followed by a colon.") })
public class ElementLanguageService extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// Cleaning and stripping the trailing slash makes 'a/B.java/' and 'a/B.java' the same key.
		String uniformPath = StringUtils
				.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// Computed once and reused for both index accesses so the mapping and the content come
		// from the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		// When no resolved path is returned, the service skips the content lookup and answers
		// null.
		Optional<String> resolvedPath = ResourceServiceUtils
				.resolveUniqueArchitectureElementPath(uniformPath,
						openProjectIndex(
								MetricsToArchitectureMetricsMappingIndex.class,
								historyAccessOption));

		if (resolvedPath.isPresent()) {
			// The resolved path picks the content index, but the key looked up in it is the
			// unresolved uniformPath.
			TokenElementInfo element = ResourceServiceUtils
					.openContentIndex(resolvedPath.get(), historyAccessOption,
							getProjectStorageSystem())
					.getValue(uniformPath);

			// An element absent at this point in history falls through to the null response.
			if (element != null) {
				return serializeObjectToHttp(element.getLanguage(), query);
			}
		}
		// Null is serialized both for an unresolved path and for a missing element, so the caller
		// cannot tell these cases apart.
		return serializeObjectToHttp(null, query);
	}

}
