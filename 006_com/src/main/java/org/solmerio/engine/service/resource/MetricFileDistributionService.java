/*
 * Answers a project-scoped GET request by summing one metric over the leaf entries below a path,
 * with one bucket per supplied regular expression. process checks read access and normalizes the
 * target path. It then looks up the metric's value position in the directory schema and collects
 * leaf values through getMetricValues under the query's history option. Finally it compiles the
 * regexes and aggregates the values into an array with one slot per regex, in request order. Paths
 * that match no regex add to no slot.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides metric file distribution.
 */
@ASolmeRioServiceDoc(description = "Returns a metric file distribution.")
@ASolmeRioService(id = "metric-file-distribution", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Double[]", description = "Returns the metric file distribution for the provided metric and regexes.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.METRIC_NAME_PARAMETER_NAME, description = "The name of the metric to be aggregated."),
		@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.FILE_REGEXES_PARAMETER_NAME, description = "An array of regular expressions."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MetricFileDistributionService extends AnalysisAwareQueryBasedCachingService {

	/** The name of this service */
	public static final String SERVICE_NAME = "metric-file-distribution";

	/** Name of the metric name parameter. */
	public static final String METRIC_NAME_PARAMETER_NAME = "metric-name";

	/** Name of the file regexes parameter. */
	public static final String FILE_REGEXES_PARAMETER_NAME = "file-regexes";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// stripSuffix removes a trailing slash left after cleaning, so "src/main/" is passed on as
		// "src/main".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		query.requireParameter(METRIC_NAME_PARAMETER_NAME);

		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER_NAME);
		// The regex parameter is optional. When it is absent, an empty array is used, so the
		// response is an empty array rather than an error.
		String[] fileRegexes = query.getParameters().get(FILE_REGEXES_PARAMETER_NAME);
		if (fileRegexes == null) {
			fileRegexes = new String[0];
		}

		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem());
		// This position indexes each entry's value array and is passed through to getMetricValues,
		// which reads the value at that index.
		int metricPosition = schema.getValuePosition(metricName);

		PairList<String, Double> metricValues = getMetricValues(uniformPath, determineHistoryOption(query),
				metricPosition);

		// The patterns are compiled only after the metric values have been read, so an invalid
		// regex is reported after the storage access.
		return serializeObjectToHttp(aggregateMetricValues(metricValues, buildPatterns(fileRegexes)), query);

	}

	/**
	 * Takes a list of regexes and scans each of the input paths for the regex.
	 * Adds up all values for the paths that match each regex.
	 */
	private static Double[] aggregateMetricValues(PairList<String, Double> metricValues,
			List<Pattern> patterns) {

		Double[] aggregatedValues = new Double[patterns.size()];
		// A new Double array holds nulls, and unboxing a null in the += below would fail, so every
		// slot starts at 0.0.
		Arrays.fill(aggregatedValues, 0.0);

		// The labelled continue gives each path to at most one slot, the first pattern that
		// matches. For example, with patterns "\.java$" and "src/", a path "src/A.java" with value
		// 3.0 adds 3.0 to slot 0 only.
		nextPath: for (int i = 0; i < metricValues.size(); i++) {
			String uniformPath = metricValues.getFirst(i);
			for (int j = 0; j < patterns.size(); j++) {
				Matcher matcher = patterns.get(j).matcher(uniformPath);
				// find() matches anywhere in the path, not the whole string, so "src" also matches
				// "lib/src/x".
				if (matcher.find()) {
					aggregatedValues[j] += metricValues.getSecond(i);
					continue nextPath;
				}
			}
		}
		return aggregatedValues;
	}

	/**
	 * Turns regex Strings into Pattern Objects. throws InternalServiceException
	 * if regex syntax is incorrect.
	 */
	private static List<Pattern> buildPatterns(String[] fileRegexes) throws InternalServiceException {
		try {

			// The stream keeps the input order, so pattern j lines up with result slot j.
			return Arrays.stream(fileRegexes).map(Pattern::compile).collect(Collectors.toList());
		} catch (PatternSyntaxException e) {
			// Any malformed regex fails the whole request, and the syntax error is kept as the
			// cause.
			throw new InternalServiceException("Invalid regular expression syntax!", e);
		}
	}

	/** Returns the value of the supplied metric for all documents. */
	private PairList<String, Double> getMetricValues(String uniformPath, HistoryAccessOption historyAccessOption,
			int metricPosition) throws StorageException {
		List<String> allSourcePaths = new ArrayList<>(
				ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath,
						getProjectStorageSystem(), historyAccessOption));
		MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), historyAccessOption);
		// Collects the index entries whose paths start with any of the source paths.
		PairList<String, MetricDirectoryEntry> entries = index.getEntriesStartingWith(allSourcePaths);

		PairList<String, Double> metricValues = new PairList<>();
		for (int i = 0; i < entries.size(); ++i) {
			MetricDirectoryEntry entry = entries.getSecond(i);
			// Only entries without children are summed, so an entry's value is not added again
			// through its parent.
			if (!entry.hasChildren()) {
				if (entry.isIncomplete()) {
					// Incomplete leaves are logged and then skipped, so they add nothing to any
					// slot.
					getLogger().error("Encountered incomplete entry: " + entry);
				} else {
					String entryPath = entries.getFirst(i);
					// Architecture artifact paths are left out even when they fall under a source
					// path.
					if (ArchitectureMetricsUtils.isArchitectureArtifactPath(entryPath)) {
						continue;
					}
					// The value stored at the schema position is cast to Double, so the requested
					// metric must be held as a Double.
					metricValues.add(entryPath, (Double) entry.getValue(metricPosition));
				}
			}
		}

		return metricValues;
	}

}
