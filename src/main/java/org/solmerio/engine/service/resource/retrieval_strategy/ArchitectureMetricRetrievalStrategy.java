package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The retrieval strategy for the metrics of architecture paths: the path is resolved to its unique architecture
 * element, whose entry is read from the metric directory index of the code. Paths that resolve to no unique element
 * (containers, unknown or ambiguous paths) have no metrics.
 */
public class ArchitectureMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	/** The name of the metric directory index of the code. */
	private static final String METRICS_DIRECTORY_INDEX_NAME = "metrics-dir";

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public ArchitectureMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		Optional<String> elementPath = ResourceServiceUtils
				.resolveUniqueArchitectureElementPath(uniformPath.toString(), mappingIndex);
		if (elementPath.isEmpty()) {
			return null;
		}
		return projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, METRICS_DIRECTORY_INDEX_NAME, historyAccessOption)
				.getValue(elementPath.get());
	}
}
