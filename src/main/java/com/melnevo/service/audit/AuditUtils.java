package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Helper functions for the audit services. */
public class AuditUtils {

	/**
	 * Returns the value of the given metric for the given file as a whole number (rounded), or 0 if the metric or the
	 * file is unknown.
	 */
	public static int getFileMetricValueAsNumber(String uniformPath, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema, String metricName) throws StorageException {
		int position = schema.getValuePosition(metricName);
		if (position < 0) {
			return 0;
		}
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(uniformPath);
		if (entry == null) {
			return 0;
		}
		Object[] values = entry.getValues();
		if (position >= values.length || !(values[position] instanceof Number)) {
			return 0;
		}
		return (int) Math.round(((Number) values[position]).doubleValue());
	}

	/**
	 * Returns the uniform paths of all files at or below the given path (a modifiable list, in the order of the
	 * content index).
	 */
	public static List<UniformPath> getSubUniformPaths(ISolmeRioServiceInfo serviceInfo,
			HistoryAccessOption historyOption, String uniformPath) throws StorageException {
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyOption,
				serviceInfo.getProjectStorageSystem());
		String prefix = uniformPath;
		if (!prefix.isEmpty() && !prefix.endsWith("/")) {
			prefix += "/";
		}
		List<UniformPath> result = new ArrayList<>();
		for (String path : contentIndex.getAllKeys()) {
			if (path.equals(uniformPath) || path.startsWith(prefix)) {
				result.add(UniformPathCompatibilityUtil.convert(path));
			}
		}
		return result;
	}
}
