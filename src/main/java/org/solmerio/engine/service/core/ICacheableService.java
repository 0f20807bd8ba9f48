package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Interface of services whose results can be cached by clients. The content
 * hash is used as ETag: if it matches the one known by the client, the result
 * need not be sent again.
 */
public interface ICacheableService {

	/**
	 * Returns a hash of the content that {@link ISolmeRioService#process} would
	 * return for the given query.
	 */
	String generateContentHash(HttpQuery query) throws ServiceException, StorageException;

	/** Returns the number of seconds a client may cache the result. */
	int getMaxCacheSeconds(HttpQuery query);
}
