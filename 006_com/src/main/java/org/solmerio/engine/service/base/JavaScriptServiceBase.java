package org.solmerio.engine.service.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Abstract base class for services which provide JavaScript code. This service
 * ignores all header/URL inputs, only returning the cacheable script.
 */
public abstract class JavaScriptServiceBase extends SolmeRioServiceBase
		implements ICacheableService {

	/**
	 * Static mapping of targets to script hashes. A hash is computed only once
	 * per target.
	 */
	private static final Map<String, String> SCRIPT_HASH_BY_TARGET = Collections
			.synchronizedMap(new HashMap<String, String>());

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The script is returned as JavaScript regardless of request headers; getScript may reject
		// the request by throwing.
		return new HttpResult(EMimeType.JAVASCRIPT, getScript(query));
	}

	/**
	 * Returns the JavaScript which should be sent as answer to a service call.
	 * This method should throw a service error in case the URL or headers do
	 * not comply to the expected values of the service.
	 */
	protected abstract String getScript(HttpQuery query)
			throws BadRequestException, InternalServiceException;

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws ServiceException {
		String target = query.getTarget();
		// The script is hashed only on the first request for a target; afterwards the stored hash
		// is reused by every subclass instance for the life of the static map.
		if (SCRIPT_HASH_BY_TARGET.get(target) == null) {
			SCRIPT_HASH_BY_TARGET.put(target,
					Digester.createMD5Digest(getScript(query)));
		}
		// Together with the one-year max age, the hash for a target stays fixed until the map is
		// cleared, even if getScript would later return different content.
		return SCRIPT_HASH_BY_TARGET.get(target);
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// one year in seconds
		return 31536000;
	}
}
