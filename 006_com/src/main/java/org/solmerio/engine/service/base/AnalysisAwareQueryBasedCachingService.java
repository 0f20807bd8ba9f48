/*
 * Computes a cache tag for query-based services whose answers depend on project analysis progress.
 * The tag covers the progress index's analysis-state tag, the request target and every parameter,
 * so a change in any of them gives a new hash. Answers may be cached for at most one second.
 */
package org.solmerio.engine.service.base;

import java.util.Map;

import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class for Solmerio services that can be cached, but depend on the
 * ProjectAnalysisProgressIndex - see {@link ProjectAnalysisProgressIndex}.
 */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class,
		RequestContributor.class })
public abstract class AnalysisAwareQueryBasedCachingService extends
		SolmeRioServiceBase implements ICacheableService {

	/** The time that the result is cached in seconds at most. */
	public static final int MAX_CACHE_TIME_SECONDS = 1;

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query)
			throws StorageException, BadRequestException {
		ProjectAnalysisProgressIndex index = openProjectIndex(
				ProjectAnalysisProgressIndex.class, null);
		// Starting from the analysis-state tag makes the hash change whenever analysis progress
		// changes, even for an identical request.
		StringBuilder etagBuilder = new StringBuilder(
				index.getAnalysisStateEtag());
		etagBuilder.append(query.getTarget());
		Map<String, String[]> parameterMap = query.getParameters();
		// Each key is followed by all its values, appended without separators in the map's own
		// iteration order.
		for (String key : parameterMap.keySet()) {
			etagBuilder.append(key);
			for (String value : parameterMap.get(key)) {
				etagBuilder.append(value);
			}
		}
		// The MD5 digest gives a fixed-length tag however many parameters the query has.
		return Digester.createMD5Digest(etagBuilder.toString());
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// Matches the maxAge of one second declared in the Cache annotation.
		return MAX_CACHE_TIME_SECONDS;
	}
}
