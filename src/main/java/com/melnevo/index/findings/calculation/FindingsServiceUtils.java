package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helpers for services that read findings of a sub-tree, where the sub-tree may
 * be given by a normal uniform path or by an architecture path.
 */
public class FindingsServiceUtils {

	/**
	 * Returns the findings below the given uniform path, grouped by path. Same as
	 * {@link #getFindingsArchitectureAware(SchemaAwareStorageSystem, HistoryAccessOption, String, ILogger)}
	 * without logging.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption,
			String uniformPath) throws StorageException {
		return getFindingsArchitectureAware(projectStorageSystem, historyAccessOption, uniformPath, new NoOpLogger());
	}

	/**
	 * Returns the findings below the given uniform path, grouped by path. For a
	 * normal uniform path these are the entries of the tracked findings index at
	 * the path itself and below it (the empty path selects all entries). For an
	 * architecture path, the source files mapped to the architecture sub-tree are
	 * read and each file's findings are returned under its full architecture path.
	 * Paths without findings are left out.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption,
			String uniformPath, ILogger logger) throws StorageException {
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);

		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getArchitectureFindings(projectStorageSystem, historyAccessOption, uniformPath, findingsIndex,
					logger);
		}

		PairList<String, List<TrackedFinding>> result = new PairList<>();
		String prefix = StringUtils.stripSuffix(uniformPath, "/");
		for (Pair<String, ArrayList<TrackedFinding>> entry : findingsIndex.getEntriesStartingWith(prefix)) {
			String path = entry.getFirst();
			if (isInSubTree(path, prefix) && !entry.getSecond().isEmpty()) {
				result.add(path, entry.getSecond());
			}
		}
		return result;
	}

	/** Returns whether the path equals the root path or lies below it. */
	private static boolean isInSubTree(String path, String rootPath) {
		return rootPath.isEmpty() || path.equals(rootPath) || path.startsWith(rootPath + "/");
	}

	/** Returns the findings of the source files mapped below the architecture path. */
	private static PairList<String, List<TrackedFinding>> getArchitectureFindings(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption,
			String architecturePath, TrackedFindingsIndex findingsIndex, ILogger logger) throws StorageException {
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		// sorted by source path for a stable result order
		Map<String, String> architecturePathBySourcePath = new TreeMap<>(
				ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex, architecturePath));

		PairList<String, List<TrackedFinding>> result = new PairList<>();
		for (Map.Entry<String, String> mapping : architecturePathBySourcePath.entrySet()) {
			ArrayList<TrackedFinding> findings = findingsIndex.getValue(mapping.getKey());
			if (findings == null) {
				logger.debug("No findings stored for source path " + mapping.getKey() + " mapped to "
						+ mapping.getValue());
				continue;
			}
			if (!findings.isEmpty()) {
				result.add(mapping.getValue(), findings);
			}
		}
		return result;
	}
}
