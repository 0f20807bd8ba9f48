package org.solmerio.engine.service.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for cacheable services whose content hash is computed from the
 * result itself: the result is created once per query and its payload hashed.
 */
public abstract class AutoCachingServiceBase extends SolmeRioServiceBase implements ICacheableService {

	/** The time in seconds a client may cache the result (one day). */
	private static final int MAX_CACHE_SECONDS = 24 * 60 * 60;

	/** The result created for the last query, reused by {@link #process(HttpQuery)}. */
	private HttpResult result;

	/** The query the result was created for. */
	private HttpQuery resultQuery;

	/** Creates the result for the given query. */
	protected abstract HttpResult createResult(HttpQuery query) throws ServiceException;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		return getResult(query);
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws ServiceException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(getResult(query).getPayload()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		return MAX_CACHE_SECONDS;
	}

	/** Returns the result for the query, creating it only once per query. */
	private HttpResult getResult(HttpQuery query) throws ServiceException {
		if (result == null || resultQuery != query) {
			result = createResult(query);
			resultQuery = query;
		}
		return result;
	}
}
