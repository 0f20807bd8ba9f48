package com.melnevo.service.metrics.table;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A metric table service to fill data tables in the metric perspective
 */
@ReadCacheEnabled
@ASolmeRioService(id = "metric-table", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which loads entries for tables in the metrics perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTableEntry>", description = "Returns a list of MetricTableEntries for the given uniform path and its children.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.CONSIDERED_METRICS_PARAMETER, description = "A list of metric names that will evaluated and returned. If not set, ALL metrics of the schema are used.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.LIMIT_TO_PROFILE_PARAMETER, description = "If set to 'true', only metrics that are in the used threshold profile are returned.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configurationName", description = "The name of the metric threshold configuration to use.", required = true),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MetricTableService extends AnalysisAwareQueryBasedCachingService {

	/** The parameter needed to pass all metrics to consider */
	public static final String CONSIDERED_METRICS_PARAMETER = "metrics";

	/** Parameter name for the metric limitation to a profile. */
	public static final String LIMIT_TO_PROFILE_PARAMETER = "limit-to-profile";

	/** The date on which this service computed the assessments */
	private Date evaluationDate;

	/** The MetricAssessmentComputation to compute the assessment results. */
	private MetricAssessmentComputation assessmentComputation;

	/** The MetricDirectoryIndex which holds the values of the metrics */
	private MetricDirectoryIndex metricDirectoryIndex;

	/**
	 * If set, only those metrics are considered, which are part of the profile. Else
	 * all known metrics are used.
	 */
	private boolean limitMetricsToThresholdProfile = false;

	/** Process the web request */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission on the project is checked before any data is loaded.
		getPermissions().checkReadCurrentProject();

		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		// Only one trailing slash is removed, so "src/" and "src" give the same table.
		uniformPath = StringUtils.stripSuffix(uniformPath, "/");
		// Derived from the query, e.g. the "t" parameter with an optional branch prefix.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		return serializeObjectToHttp(computeMetricTable(query, uniformPath, historyAccessOption), query);
	}

	/**
	 * Computes the metric table for a uniform path.
	 *
	 * @param query             The HttpQuery needed to retrieve parameters
	 * @param uniformPath       The uniform path for which children will be shown.
	 * @param historyAccessOpt  The HistoryAccessOption for historical access.
	 * @return The List of computed{@link MetricTableEntry} instances.
	 * @throws BadRequestException Used to indicate an invalid request.
	 * @throws StorageException    Used to indicate an I/O error.
	 */
	protected List<MetricTableEntry> computeMetricTable(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOpt) throws BadRequestException, StorageException {

		// Get the configuration from the passed name
		String thresholdConfigurationName = getThresholdConfigName(query);

		// Load the relevant configuration from storage
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				info.getProjectId(), thresholdConfigurationName, historyAccessOpt, getProjectStorageSystem(),
				getGlobalStorageSystem());

		// Set the time for the evaluation date
		evaluationDate = DateUtils.getNow();

		// Set whether this service limits gets assessments regarding a profile or the
		// overall metric results
		limitMetricsToThresholdProfile = query.getBooleanParameter(LIMIT_TO_PROFILE_PARAMETER);

		// Collect all child paths from the uniform path
		var pathDescriptors = MetricTableServiceUtils.collectAllSubPaths(uniformPath, historyAccessOpt,
				getProjectStorageSystem());
		// The schema belongs to the requested path and is shared by all its child entries.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem());

		// These fields, like evaluationDate and limitMetricsToThresholdProfile above, are
		// per-request state. createMetricTableEntry reads them, so they must be set before the
		// entries are created.
		assessmentComputation = new MetricAssessmentComputation(thresholdConfigurationName, evaluationDate,
				this.getServiceInfo(), getUser());
		metricDirectoryIndex = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
				historyAccessOpt);

		// The metric names are resolved once and used for every row, so all rows are checked
		// against the same metric list.
		return createEntriesForPaths(pathDescriptors, historyAccessOpt, thresholdConfiguration, schema,
				determineRelevantMetricNames(schema, query));

	}

	/**
	 * Creates {@link MetricTableEntry} instances for the passed path descriptors.
	 * The first descriptor is the root entry, which gets special handling for
	 * the '-architectures-' path.
	 */
	private List<MetricTableEntry> createEntriesForPaths(
			List<SinglePathDescriptor> pathDescriptors,
			HistoryAccessOption historyAccessOption,
			MetricThresholdConfiguration thresholdConfiguration,
			MetricDirectorySchema schema,
			List<String> metricNames) throws StorageException, BadRequestException {

		List<MetricTableEntry> result = new ArrayList<>();
		// Only the descriptor at index 0 gets root handling. An empty descriptor list yields an
		// empty table.
		for (int i = 0; i < pathDescriptors.size(); i++) {
			SinglePathDescriptor pathDescriptor = pathDescriptors.get(i);

			MetricTableEntry tableEntry;
			if (i == 0) {
				tableEntry = createRootMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames,
						thresholdConfiguration);
			} else {
				tableEntry = createMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames,
						thresholdConfiguration);
			}

			result.add(tableEntry);
		}
		return result;
	}

	/**
	 * Gets the name of the configuration. This will throw in case no name was
	 * provided.
	 *
	 * @param query The HttpQuery that contains the parameter.
	 * @return A string that represents the name of the configuration.
	 * @throws BadRequestException Thrown in case the configuration name was not
	 *                             provided.
	 */
	private static String getThresholdConfigName(HttpQuery query) throws BadRequestException {
		// Throws BadRequestException if the parameter is missing, so the value read below is
		// present.
		query.requireParameter("configurationName");
		return query.getStringParameter("configurationName");
	}

	/**
	 * Provide a list of metrics to evaluate. If metrics are passed as a parameter
	 * use those, else use all known metrics of the metric schema.
	 */
	private static List<String> determineRelevantMetricNames(MetricDirectorySchema schema, HttpQuery query) {
		List<String> passedMetricNames = query.getStringListParameter(CONSIDERED_METRICS_PARAMETER);

		// If names have been passed, take those
		if (passedMetricNames != null && !passedMetricNames.isEmpty()) {
			return passedMetricNames;
		}

		// Else use the schema of the metric directory
		return CollectionUtils.map(schema.getEntries(), MetricDirectorySchemaEntry::getName);
	}

	/**
	 * Creates the root entry of the metric table. If the root is '-architectures-'
	 * and no architecture assessment exists, an entry without assessments is
	 * returned.
	 */
	private MetricTableEntry createRootMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration) throws StorageException, BadRequestException {
		// Special case: if we have a metric only project - we may not have architecture
		// indexes, in which case the root entry must still be created
		if (pathDescriptor.getUniformPath().equals("-architectures-") && noArchitectureExists(historyAccessOption)) {
			// The root entry without architecture data has no assessments. Unlike other entries,
			// it is labelled with the uniform path rather than the relative path.
			return new MetricTableEntry(pathDescriptor.getUniformPath(), Collections.emptyList(), pathDescriptor.getResourceType());
		}

		return createMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames, thresholdConfiguration);
	}

	/**
	 * Returns whether no architecture assessment index exists or the existing one
	 * is empty.
	 */
	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption) throws StorageException {
		// The index is opened only if it exists. An existing index with no keys also counts as no
		// architecture.
		return !projectIndexExists("architecture-assessment")
				|| openProjectIndex(ArchitectureAssessmentIndex.class, historyAccessOption).getAllKeys().isEmpty();
	}

	/**
	 * Computes a {@link MetricTableEntry} instance for the passed parameters.
	 *
	 * @param pathDescriptor      The base {@link SinglePathDescriptor} of the
	 *                            entry.
	 * @param historyAccessOption The {@link HistoryAccessOption} for historical
	 *                            access.
	 * @param thresholdConfiguration The MetricThresholdConfiguration used by this
	 *                            service.
	 * @return A new instance of {@link MetricTableEntry}.
	 * @throws StorageException    Used to indicate an I/O error.
	 */
	private MetricTableEntry createMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration) throws StorageException, BadRequestException {

		List<MetricAssessment> assessments = new ArrayList<>();
		for (String metricName : metricNames) {
			// An empty Optional becomes null, which marks a metric that has no assessment from the
			// threshold configuration.
			MetricAssessment metricAssessment = MetricTableServiceUtils.getMetricAssessmentFromThresholdConfiguration(pathDescriptor.getUniformPath(),
					historyAccessOption, thresholdConfiguration, metricName, assessmentComputation, getLogger())
					.orElse(null);
			// A metric without a threshold is dropped only when limiting to the profile. Otherwise
			// it falls back to a default assessment from the schema and metric index, taken at
			// evaluationDate.
			if (metricAssessment == null && limitMetricsToThresholdProfile) {
				// Metric should be limited to threshold profile -> Continue here
				continue;
			}
			// Calculate default metric assessment or use assessment from profile
			metricAssessment = metricAssessment != null ? metricAssessment : MetricTableServiceUtils
					.getDefaultMetricAssessment(pathDescriptor.getUniformPath(), schema, metricName,
							metricDirectoryIndex, evaluationDate);
			// Assessments follow the order of metricNames, minus any skipped metrics.
			assessments.add(metricAssessment);
		}
		return new MetricTableEntry(pathDescriptor, assessments);
	}

	/** The actual TableEntry class */
	@ExportToJavaScript
	protected static final class MetricTableEntry extends TableEntryBase<MetricAssessment> {

		/** Creates a new instance from the given path, values and resource type. */
		protected MetricTableEntry(String relativePath, List<MetricAssessment> values, EResourceType resourceType) {
			super(relativePath, values, resourceType);
		}

		/** Creates a new instance of MetricTableEntry. */
		public MetricTableEntry(SinglePathDescriptor pathDescriptor, List<MetricAssessment> assessments) {
			// Normal entries are labelled with the relative path of the descriptor.
			this(pathDescriptor.getRelativePath(), assessments, pathDescriptor.getResourceType());
		}
	}

}
