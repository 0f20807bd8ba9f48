package org.solmerio.engine.service.resource;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utility class for commonly used functionality in the resource services.
 */
public abstract class ResourceServiceUtils {

	/**
	 * Retrieves the metric directory schema for the given project and the given
	 * uniform path.
	 * <p>
	 * This method extracts the correct schema to use based on the uniform path so
	 * as to transparently support code and non-code metrics.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccess)
			throws StorageException {

		// The checks run in order and the first matching path kind decides the schema. Issue paths
		// take the issue schema before the test and non-code checks.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		if (uniformPath.isIssuePath()) {
			// The issue schema is built in code, not read from storage, so historyAccess has no
			// effect here.
			return IssueMetricIndex.createMetricSchema();
		}
		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "test-execution-metric-schema",
					historyAccess).getPublicSchema();
		}
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem
					.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
							"process-metric-schema", historyAccess)
					.getPublicSchema();
		}

		MetricSchemaIndex index = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyAccess);
		return index.getPublicSchema();
	}

	/**
	 * Retrieves the metric directory schema for the given project and the given
	 * uniform path.
	 * 
	 * This method extracts the correct schema to use based on the uniform path so
	 * as to transparently support code and non-code metrics. Uses
	 * {@link HistoryAccessOption#readHeadUnbranched()}.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// This overload always reads the head of the unbranched history, so callers cannot choose
		// a timestamp or branch through it.
		return getMetricDirectorySchema(uniformPath, projectStorageSystem, HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Returns the right token element index (matching the schema) for the given
	 * uniform path
	 */
	public static TokenElementIndex openContentIndex(String uniformPathString, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		// Unlike the schema lookup, the non-code check runs before the test check here. Whichever
		// matches first selects the index.
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
					"process-artifacts", historyAccessOption);
		}
		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
					"test-executions-content", historyAccessOption);
		}
		// Code paths are the fallback when neither the non-code nor the test check matches.
		return IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);
	}

	/**
	 * Returns the right container index (matching the schema) for the given uniform
	 * path. Uses the appropriate schema for the given path.
	 */
	public static ContainerIndex openContainerIndex(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {

		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		// This uses the same non-code, then test, then code order as the content and metric
		// directory lookups.
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
					"process-dir", historyAccessOption);
		}
		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE,
					"test-execution-dir", historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}

	/**
	 * Returns the right metric index directory index (matching the schema) for the
	 * given uniform path. Uses the appropriate schema for the given path.
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String pathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {

		UniformPath path = UniformPathCompatibilityUtil.convert(pathString);
		// The index chosen here must match the schema chosen in getMetricDirectorySchema for the
		// same path, because callers index entry values by schema position.
		if (path.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
					"process-metrics-dir", historyAccessOption);
		}
		if (path.isTestPath()) {
			return projectStorageSystem.openProjectIndex(
					TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE, "test-execution-metrics-dir",
					historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
	}

	/**
	 * Returns the uniform path to the unique leaf file in the given architecture
	 * path.
	 * <p>
	 * For existing non-architecture paths, <code>Optional.of(uniformPath)</code> is
	 * returned. Returns empty {@link Optional} if the path is
	 * <ul>
	 * <li>... does not exist (not in the index)</li>
	 * <li>... is a container (directory or file)</li>
	 * <li>... has multiple leaf elements</li>
	 * <li>... has a leaf path with split elements (e.g.
	 * <code>some.component</code> mapped to a source file
	 * <code>.$architecture$.relation</code>)</li>
	 * </ul>
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
			MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex)
			throws StorageException {
		// Non-architecture paths are returned unchanged without checking the mapping index, so
		// their existence is not verified here.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return Optional.of(uniformPath);
		}
		// Paths ending in a slash or in ".architecture" are containers and never resolve to a
		// single element.
		if ((!uniformPath.endsWith("/") && !uniformPath.endsWith(".architecture"))) {
			Set<String> leafPaths = ArchitectureMetricsUtils.getLeafPaths(metricsToArchitectureMetricsMappingIndex,
					uniformPath);
			// Zero leaves means unknown, and several leaves are ambiguous; both yield an empty
			// result.
			if (leafPaths.size() != 1) {
				return Optional.empty();
			}
			String resolvedPath = CollectionUtils.getAny(leafPaths);
			// A differing element name means the leaf is split across elements and is not a unique
			// match.
			if (!UniformPathUtils.getElementName(uniformPath).equals(UniformPathUtils.getElementName(resolvedPath))) {
				return Optional.empty();
			}
			return Optional.of(resolvedPath);
		}
		return Optional.empty();
	}
}
