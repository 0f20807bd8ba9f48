/*
 * Serves the metric hotspots under a path. process checks read permission, opens the metric
 * directory index that matches the path kind, reads the required metric-index, result-count and
 * cutoff parameters, and collects the leaf entries below the path. determineHotspots then makes
 * two passes over those entries. The first finds each chosen metric's minimum and maximum. The
 * second sums per-metric scores normalized into 0 to 1, so that the worst value scores 0. Entries
 * with a missing value, or with a total at or above the cutoff, are dropped, and the rest are
 * sorted by ascending score and truncated. The only shared state is a one-shot flag that stops
 * missing-value errors from being logged more than once.
 */
package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns metric hotspots for a resource sub-tree.
 */
@ASolmeRioService(id = "metric-hotspots/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns metric hotspots for a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricDirectoryEntry>", description = "Returns the metric hotspots for the resource provided after the slash. Hotspots are determined using the aggregation information of the metric. A parameter allows to control how many results are returned. The result is determined by ranking all elements with regards to each individual metric and computing an overall ranking by equally weighting each metric rank.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricHotspotService.METRIC_INDEXES_PARAMETER, required = true, description = "A comma-separated list of indexes (in the metrics schema) denoting the metrics for which to compute the metric distribution."),
		@ASolmeRioServiceParameterDoc(name = MetricHotspotService.NUM_RESULTS_PARAMETER, required = true, description = "An integer denoting the number of hotspots to return."),
		@ASolmeRioServiceParameterDoc(name = MetricHotspotService.SCORE_CUTOFF, required = true, description = "A float denoting the score at which to perform a cutoff (i.e. files with this score or higher will no longer be displayed)"),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MetricHotspotService extends AnalysisAwareQueryBasedCachingService {

	/** Parameter determining the indexes of the metrics */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	/** Parameter determining the number of hotspots */
	public static final String NUM_RESULTS_PARAMETER = "num-results";

	/** Parameter determining the score cutoff */
	public static final String SCORE_CUTOFF = "score-cutoff";

	/** Whether error was logged flag, to log only one error */
	private boolean missingMetricValueLogged = false;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permission is checked before any index is opened, so a query without read rights touches
		// no storage.
		getPermissions().checkReadCurrentProject();

		// Cleaning the path and then stripping one trailing slash makes "src/" and "src" give the
		// same prefix for the index lookup and the same schema.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), determineHistoryOption(query));

		query.requireParameter(METRIC_INDEXES_PARAMETER);
		query.requireParameter(NUM_RESULTS_PARAMETER);
		query.requireParameter(SCORE_CUTOFF);

		List<Integer> metricIndexes = query.getIntegerListParameter(METRIC_INDEXES_PARAMETER);
		int numResults = query.getIntParameter(NUM_RESULTS_PARAMETER, -1);
		// Only the first value of the cutoff list is used; for example "0.5,2" yields a cutoff of
		// 0.5.
		double scoreCutoff = query.getDoubleListParameter(SCORE_CUTOFF).get(0);

		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem());

		// Only entries whose path starts with the target are read, and only the leaves extracted
		// from them are scored.
		List<MetricDirectoryEntry> leafEntries = MetricServiceUtil.extractLeaves(
				index.getEntriesStartingWith(uniformPath).extractSecondList());

		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// hide architecture files if the requested path is not an architecture path
			leafEntries = CollectionUtils.filter(leafEntries,
					e -> !ArchitectureMetricsUtils.isArchitectureArtifactPath(e.getUniformPath()));
		}

		// With no leaves an empty list is returned directly, and neither scoring pass runs.
		if (leafEntries.isEmpty()) {
			return serializeObjectToHttp(new ArrayList<>(), query);
		}

		return serializeObjectToHttp(determineHotspots(metricIndexes, numResults, scoreCutoff, leafEntries, schema),
				query);
	}

	/**
	 * Scores the entries and returns those below the cutoff, sorted by their score
	 * and truncated to the requested number.
	 */
	private ArrayList<ScoredMetricDirectoryEntry> determineHotspots(List<Integer> metricIndexes, int numResults,
			double scoreCutoff, List<MetricDirectoryEntry> entries, MetricDirectorySchema schema)
			throws ServiceException {

		// Both arrays are indexed by schema position, so each requested metric index must be below
		// schema.size(). Positions that were not requested stay 0 and are never read.
		double[] minima = new double[schema.size()];
		double[] maxima = new double[schema.size()];
		for (int index : metricIndexes) {
			// The bounds start at the extremes so that the first valid value replaces both. If no
			// entry has a valid value for this metric, the bounds stay inverted, but getScore then
			// skips every entry anyway.
			minima[index] = Double.MAX_VALUE;
			maxima[index] = -Double.MAX_VALUE;
			for (MetricDirectoryEntry entry : entries) {
				Double doubleValue = getDoubleValue(entry, index);
				if (doubleValue == null) {
					// Error was logged in #getDoubleValue.
					continue;
				}
				minima[index] = Math.min(minima[index], doubleValue);
				maxima[index] = Math.max(maxima[index], doubleValue);
			}
		}

		ArrayList<ScoredMetricDirectoryEntry> scoredEntries = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			Optional<Double> score = getScore(metricIndexes, entry, minima, maxima, schema);
			// The comparison is strict, so an entry whose score equals the cutoff is dropped.
			if (score.isPresent() && score.get() < scoreCutoff) {
				scoredEntries.add(new ScoredMetricDirectoryEntry(entry, score.get()));
			}
		}

		return sortAndTruncateEntries(numResults, scoredEntries);
	}

	// Sums one normalized score per requested metric, each between 0 and 1, so a total lies
	// between 0 and the number of metrics. A non-numeric metric fails the whole request, while a
	// missing value drops only this entry.
	private Optional<Double> getScore(List<Integer> metricIndexes, MetricDirectoryEntry entry, double[] minima,
			double[] maxima, MetricDirectorySchema schema) throws InternalServiceException {

		double score = 0;
		for (int index : metricIndexes) {
			MetricDirectorySchemaEntry schemaEntry = schema.getEntry(index);
			if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
				throw new InternalServiceException(
						"Hotspots cannot be determined for non-numeric metric " + schemaEntry);
			}

			Double doubleValue = getDoubleValue(entry, index);
			if (doubleValue == null) {
				// Error was logged in #getDoubleValue. Entry will be skipped.
				return Optional.empty();
			}

			score += computeScore(minima[index], maxima[index], doubleValue, schemaEntry);
		}
		return Optional.of(score);
	}

	/** If valid, returns the value, otherwise, logs the error and returns null. */
	private Double getDoubleValue(MetricDirectoryEntry entry, int metricIndex) {
		// An absent value comes back as null, which fails the instanceof test just like a value of
		// another type.
		Object value = entry.getValueOrDefault(metricIndex, null);
		if (!(value instanceof Double)) {
			// The flag lives on the service instance and is never reset in this class, so across
			// all requests only the first invalid value is logged.
			if (!missingMetricValueLogged) {
				getLogger().error("Expected valid Double metric value at index " + metricIndex + " for " + entry);
			}
			missingMetricValueLogged = true;
			return null;
		}
		return (Double) value;
	}

	private static double computeScore(double min, double max, Double value, MetricDirectorySchemaEntry schemaEntry) {
		double range = max - min;
		// When every entry has the same value for this metric, for instance with a single entry,
		// the metric adds 0 for everyone instead of dividing by zero.
		if (range == 0) {
			return 0;
		}

		// With min 2, max 10 and value 4, a LOW_IS_BAD metric scores (4-2)/8 = 0.25 and any other
		// metric scores (10-4)/8 = 0.75. Either way the worst value scores 0 and sorts first.
		if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
			return (value - min) / range;
		}
		return (max - value) / range;
	}

	private static ArrayList<ScoredMetricDirectoryEntry> sortAndTruncateEntries(int numResults,
			List<ScoredMetricDirectoryEntry> entries) {
		// Ordering comes from ScoredMetricDirectoryEntry.compareTo, so the lowest scores, the
		// strongest hotspots, come first and survive truncation of the end.
		List<ScoredMetricDirectoryEntry> sortedEntries = CollectionUtils.sort(entries);
		CollectionUtils.truncateEnd(sortedEntries, numResults);
		return new ArrayList<>(sortedEntries);
	}

	/** MetricDirectoryEntry containing an additional score. */
	public static class ScoredMetricDirectoryEntry extends MetricDirectoryEntry {

		private static final long serialVersionUID = 1L;

		/** Score. */
		@JsonProperty("score")
		private final Double score;

		/** Constructor. */
		public ScoredMetricDirectoryEntry(MetricDirectoryEntry entry, Double score) {
			// Path and values come from the wrapped entry, then each child metric mapping is
			// copied, so the serialized result carries the original data plus the score.
			super(entry.getUniformPath(), entry.getValues());
			if (entry.hasChildren()) {
				for (String key : entry.getChildMetricsMap().keySet()) {
					setChildMetrics(key, entry.getChildMetricsMap().get(key));
				}
			}
			this.score = score;
		}

		/** Get score. */
		public Double getScore() {
			return score;
		}

		@Override
		public int compareTo(MetricDirectoryEntry other) {
			// The cast assumes only scored entries are compared, as in sortAndTruncateEntries.
			// Ties on score fall back to the uniform path, so entries with equal scores sort by
			// path.
			int comparisonResult = getScore().compareTo(((ScoredMetricDirectoryEntry) other).getScore());
			if (comparisonResult == 0) {
				// this is to make the comparator consistent with equals as well
				return getUniformPath().compareTo(other.getUniformPath());
			}
			return comparisonResult;
		}

	}

}
