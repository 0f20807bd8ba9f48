package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Computes the distribution of metrics over the files below a path: the files
 * are grouped into intervals by the value of a principal metric, and for each
 * interval the values of the requested metrics are summed up. With n
 * boundaries there are n+1 intervals: below the first boundary, between two
 * consecutive boundaries (lower inclusive) and from the last boundary on.
 */
public class MetricDistributionProvider {

	/** Returns the distribution for the files below the uniform path. */
	public List<MetricDistributionEntry> getMetricDistributionFor(String uniformPath, MetricDirectoryIndex index,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries, ILogger logger)
			throws StorageException {
		List<Double> sortedBoundaries = new ArrayList<>(boundaries);
		Collections.sort(sortedBoundaries);
		List<MetricDistributionEntry> distribution = createEmptyDistribution(sortedBoundaries, metricIndexes.size());
		for (MetricDirectoryEntry leaf : MetricServiceUtil
				.extractLeaves(index.getEntriesStartingWith(uniformPath).extractSecondList())) {
			Double principalValue = toDouble(leaf, principalMetricIndex);
			if (principalValue == null) {
				logger.debug("Skipping " + leaf.getUniformPath() + " without value for the principal metric");
				continue;
			}
			MetricDistributionEntry interval = distribution.get(findInterval(sortedBoundaries, principalValue));
			for (int i = 0; i < metricIndexes.size(); i++) {
				Double value = toDouble(leaf, metricIndexes.get(i));
				if (value != null) {
					interval.values[i] += value;
				}
			}
		}
		return distribution;
	}

	/**
	 * Returns the change of the distribution from the start to the end index
	 * (end minus start, per interval and metric).
	 */
	public List<MetricDistributionEntry> getMetricDistributionWithDeltaFor(String uniformPath,
			MetricDirectoryIndex startIndex, MetricDirectoryIndex endIndex, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries, ILogger logger) throws StorageException {
		List<MetricDistributionEntry> start = getMetricDistributionFor(uniformPath, startIndex, principalMetricIndex,
				metricIndexes, boundaries, logger);
		List<MetricDistributionEntry> end = getMetricDistributionFor(uniformPath, endIndex, principalMetricIndex,
				metricIndexes, boundaries, logger);
		for (int interval = 0; interval < end.size(); interval++) {
			for (int i = 0; i < metricIndexes.size(); i++) {
				end.get(interval).values[i] -= start.get(interval).values[i];
			}
		}
		return end;
	}

	/** Creates the intervals for the boundaries, with all sums zero. */
	private static List<MetricDistributionEntry> createEmptyDistribution(List<Double> sortedBoundaries,
			int metricCount) {
		List<MetricDistributionEntry> distribution = new ArrayList<>();
		for (int i = 0; i <= sortedBoundaries.size(); i++) {
			double lower = Double.NEGATIVE_INFINITY;
			if (i > 0) {
				lower = sortedBoundaries.get(i - 1);
			}
			double upper = Double.POSITIVE_INFINITY;
			if (i < sortedBoundaries.size()) {
				upper = sortedBoundaries.get(i);
			}
			distribution.add(new MetricDistributionEntry(lower, upper, new double[metricCount]));
		}
		return distribution;
	}

	/** Returns the index of the interval the value falls into. */
	private static int findInterval(List<Double> sortedBoundaries, double value) {
		int interval = 0;
		while (interval < sortedBoundaries.size() && value >= sortedBoundaries.get(interval)) {
			interval++;
		}
		return interval;
	}

	/** Returns the numeric value at the position, or <code>null</code> if it is missing or not numeric. */
	private static Double toDouble(MetricDirectoryEntry entry, int position) {
		Object value = entry.getValueOrDefault(position, null);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return null;
	}

	/** The summed metric values of the files whose principal metric lies in an interval. */
	public static class MetricDistributionEntry {

		/** The lower boundary of the interval (inclusive). */
		public final double lowerBoundary;

		/** The upper boundary of the interval (exclusive). */
		public final double upperBoundary;

		/** The summed values, in the order of the requested metrics. */
		public final double[] values;

		/** Constructor. */
		public MetricDistributionEntry(double lowerBoundary, double upperBoundary, double[] values) {
			this.lowerBoundary = lowerBoundary;
			this.upperBoundary = upperBoundary;
			this.values = values;
		}
	}
}
