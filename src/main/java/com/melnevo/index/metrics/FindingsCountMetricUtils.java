package com.melnevo.index.metrics;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/**
 * Reads the tracked findings of files and keeps the findings count metric of the files: the number of their findings
 * that are not blacklisted, by uniform path, in the partition {@value #METRIC_PARTITION} of the metrics index.
 */
public class FindingsCountMetricUtils {

	/** The metrics partition of the findings count. */
	public static final String METRIC_PARTITION = "findings-count";

	/** Returns the tracked findings of the uniform paths; paths without findings are left out. */
	public static SetMap<UniformPath, TrackedFinding> createPathToFindingsMap(TrackedFindingsIndex trackedFindingsIndex,
			List<UniformPath> uniformPaths) throws StorageException {
		SetMap<UniformPath, TrackedFinding> result = new SetMap<>();
		List<ArrayList<TrackedFinding>> findings = trackedFindingsIndex.getValuesForUniformPaths(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (findings.get(i) != null) {
				result.addAll(uniformPaths.get(i), findings.get(i));
			}
		}
		return result;
	}

	/**
	 * Removes the findings count of the deleted paths and stores that of the paths with findings, counting only the
	 * findings that are not blacklisted.
	 */
	public static void persistMetrics(MetricsIndex metricsIndex, FindingBlacklistIndex blacklistIndex,
			Set<UniformPath> deletedKeys, SetMap<UniformPath, TrackedFinding> findingsForUniformPath)
			throws StorageException {
		metricsIndex.removeEntries(CollectionUtils.map(deletedKeys, UniformPath::toString), METRIC_PARTITION);
		PairList<String, Integer> counts = new PairList<>();
		for (UniformPath uniformPath : findingsForUniformPath.getKeys()) {
			List<String> ids = CollectionUtils.map(findingsForUniformPath.getCollection(uniformPath),
					TrackedFinding::getId);
			int count = (int) blacklistIndex.getValues(ids).stream().filter(info -> info == null).count();
			counts.add(uniformPath.toString(), count);
		}
		metricsIndex.setValues(counts, METRIC_PARTITION);
	}
}
