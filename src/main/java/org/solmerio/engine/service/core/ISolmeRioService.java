package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/** Interface of services, which process one {@link HttpQuery} per instance. */
public interface ISolmeRioService {

	/** Sets the information about the request, e.g. user, project and storage. */
	void init(ISolmeRioServiceInfo info);

	/** Processes the query and returns the result. */
	HttpResult process(HttpQuery query) throws ServiceException, StorageException;
}
