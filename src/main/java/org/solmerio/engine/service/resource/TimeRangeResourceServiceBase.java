package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for services that read information on a resource (given by the
 * target of the query) of the current project for a time range, given by the
 * parameters of {@link TimeIntervalBasedServiceUtils} (baseline and end).
 */
public abstract class TimeRangeResourceServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		CommitDescriptor start = TimeIntervalBasedServiceUtils.getBaselineCommit(query,
				this::openCommitDescriptorIndex);
		CommitDescriptor end = TimeIntervalBasedServiceUtils.getEndCommit(query, this::openCommitDescriptorIndex);
		Object result = processQuery(query, query.getTarget(), start, end,
				IndexUtils.createReadHistoryAccessOption(end));
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Returns the result for the resource with the given uniform path and the
	 * time range from start to end. The history access option reads at the
	 * end. The result is serialized to the client.
	 */
	protected abstract Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start,
			CommitDescriptor end, HistoryAccessOption historyAccessOption) throws ServiceException, StorageException;
}
