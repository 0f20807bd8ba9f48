package org.solmerio.engine.service.resource.retrieval_strategy;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves the metrics of one kind of uniform path (e.g. issue queries or spec item queries) of a project. Created by
 * {@link MetricRetrievalStrategyFactory} for a project storage system.
 */
public interface IMetricRetrievalStrategy {

	/**
	 * Returns the metric entry of the uniform path at the point in history given by the access option, or
	 * {@code null} if the path denotes nothing with metrics.
	 */
	MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException;
}
