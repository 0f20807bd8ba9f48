package org.solmerio.engine.service.resource.retrieval_strategy;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The retrieval strategy for the metrics of test paths (tests and test directories): they are read from the entry of the path in the metric directory
 * index of the test executions.
 */
public class TestMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public TestMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
		String path = uniformPath.toString();
		return ResourceServiceUtils.openMetricDirectoryIndex(path, projectStorageSystem, historyAccessOption)
				.getValue(path);
	}
}
