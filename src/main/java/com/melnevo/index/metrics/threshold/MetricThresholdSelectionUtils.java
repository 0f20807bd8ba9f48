package com.melnevo.index.metrics.threshold;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;

/** Selects the threshold of a threshold configuration that applies to a metric at a path. */
public final class MetricThresholdSelectionUtils {

	/** No instances. */
	private MetricThresholdSelectionUtils() {
		// static only
	}

	/**
	 * Returns the threshold of the configuration (including its base configurations) that rates
	 * the given metric and applies to the given path (without the project prefix): of all
	 * thresholds of the metric whose sub path is the path or a parent of it (or that have none),
	 * the one with the longest sub path; on a tie the first one.
	 *
	 * @throws MetricThresholdConfigurationException
	 *             if the base configurations are not loaded or cyclic
	 */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration configuration, String metricName, String path)
			throws MetricThresholdConfigurationException {
		MetricThresholdConfiguration evaluatedConfiguration = configuration
				.createEvaluatedConfigurationFromBaseConfigurations();
		MetricThresholdIdentifier bestMatch = null;
		int bestSubPathLength = -1;
		for (Map.Entry<String, List<MetricThreshold>> group : evaluatedConfiguration.getThresholdGroups().entrySet()) {
			for (MetricThreshold threshold : group.getValue()) {
				if (!threshold.getMetricName().equals(metricName) || !appliesToPath(threshold.getSubPath(), path)) {
					continue;
				}
				int subPathLength = normalize(threshold.getSubPath()).length();
				if (subPathLength > bestSubPathLength) {
					bestSubPathLength = subPathLength;
					bestMatch = new MetricThresholdIdentifier(group.getKey(), threshold.getDisplayName());
				}
			}
		}
		return Optional.ofNullable(bestMatch);
	}

	/** Returns whether the sub path (may be null for the whole project) is the path or a parent of it. */
	private static boolean appliesToPath(String subPath, String path) {
		String normalizedSubPath = normalize(subPath);
		if (normalizedSubPath.isEmpty()) {
			return true;
		}
		String normalizedPath = normalize(path);
		return normalizedPath.equals(normalizedSubPath) || normalizedPath.startsWith(normalizedSubPath + "/");
	}

	/** Returns the path without leading and trailing slashes; the empty string for null. */
	private static String normalize(String path) {
		if (path == null) {
			return "";
		}
		String result = path;
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
