package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for services that read information on a resource (element or
 * directory) of the current project, given by the target of the query, at the
 * commit given by the commit parameter. The parameter
 * {@value #RECURSIVE_PARAMETER} requests results for the whole sub-tree.
 */
public abstract class ResourceServiceBase extends SolmeRioServiceBase {

	/** The parameter requesting results for the whole sub-tree. */
	public static final String RECURSIVE_PARAMETER = "recursive";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		Object result = processQuery(query, query.getTarget(), determineHistoryOption(query),
				query.getBooleanParameter(RECURSIVE_PARAMETER));
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Returns the result for the resource with the given uniform path, read with
	 * the given history access option. The result is serialized to the client.
	 */
	protected abstract Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException;

	/** Returns the metric schema for the given uniform path at the head of the project. */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		return ResourceServiceUtils.getMetricDirectorySchema(uniformPath, projectStorageSystem);
	}

	/** Opens the index holding the content of the element with the given uniform path. */
	protected TokenElementIndex openContentIndex(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption, getProjectStorageSystem());
	}
}
