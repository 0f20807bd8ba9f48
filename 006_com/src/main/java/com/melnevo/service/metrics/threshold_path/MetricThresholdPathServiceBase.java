package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;

import java.util.Date;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class for services providing metric threshold paths.
 */
@ASolmeRioServiceParameterDocs({
    @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "configuration", description = "Metric threshold configuration.", required = true),
    @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "start", description = "Start timestamp of timespan we look for. If omitted the timestamp of the first commit is used."),
    @ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "end", description = "End timestamp of timespan we look for. If omitted the implicit value of the 't' parameter is used."),
    @ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public abstract class MetricThresholdPathServiceBase extends AnalysisAwareQueryBasedCachingService {
	
	/** The threshold configuration name query parameter. */
	public static final String THRESHOLD_CONFIGURATION_NAME_PARAMETER = "configuration";

	/** The timespan's start date query parameter. */
	public static final String TIMESPAN_START_DATE_PARAMETER = "start";
	
	/** The timespan's end date query parameter. */
	public static final String TIMESPAN_END_DATE_PARAMETER = "end";

	/**
	 * Computes the time path of the threshold identified by the given {@link MetricThresholdIdentifier}.
	 *
	 * @throws InternalServiceException
	 *             if an error occurs during the threshold path computation.
	 * @throws StorageException
	 *             if a storage exception occurs during the operation.
	 */
	protected EvaluatedMetricThresholdPath computeThresholdPath(String configuration, MetricThresholdIdentifier thresholdId, Date startDate, Date endDate, Date timeTravelDate) throws StorageException, InternalServiceException {
		try {
			
			// The path is evaluated at timeTravelDate and limited to the range from startDate to
			// endDate.
			return EvaluatedMetricThresholdPath.createWithinRange(configuration, thresholdId.getGroupName(),
					thresholdId.getThresholdDisplayName(), timeTravelDate, startDate, endDate,
					getServiceInfo());
		} catch (MetricThresholdConfigurationException e) {
			// The message names both configuration and threshold so that failures can be traced to
			// a specific entry.
			throw new InternalServiceException(
					"Threshold path computation failed for configuration " + configuration + " with threshold "
							+ thresholdId.toString(),
					e);
		}
	}
	
	/**
	 * Returns the start date for a metrics query. If start is given returns start as date.
	 * Otherwise returns the oldest timestamp of the repository log.
	 */
	protected static Date getStartDateOfTimespan(HttpQuery query, IStorageInfo storageInfo)
			throws BadRequestException, StorageException {
		// -1 marks an absent parameter. Only values above zero are used as given, so start=0 or
		// any negative value falls back to the oldest repository log timestamp.
		long specifiedStartTimestamp = query.getLongParameter(TIMESPAN_START_DATE_PARAMETER, -1);
		if (specifiedStartTimestamp > 0) {
			return new Date(specifiedStartTimestamp);
		}
		// The repository log is opened without a history option, so the oldest timestamp covers
		// the whole log.
		long firstLogEntryTimestamp = storageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null)
				.getOldestTimestamp();
		return new Date(firstLogEntryTimestamp);
	}
	
	/**
	 * Returns the end date for a metrics query. If end is given returns end as date.
	 * Otherwise returns the given default date.
	 */
	protected static Date getEndDateOfTimespan(HttpQuery query, Date defaultDate)
			throws BadRequestException {
		long specifiedEndTimestamp = query.getLongParameter(TIMESPAN_END_DATE_PARAMETER, -1);
		// Only negative values count as absent here. end=0 is taken literally as the epoch, unlike
		// start=0.
		if (specifiedEndTimestamp < 0) {
			return defaultDate;
		}
		return new Date(specifiedEndTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		// The cache key includes the content hash of the threshold configuration index, so a
		// change to any configuration changes the cached responses.
		return Digester.createMD5Digest(
				super.generateContentHash(query) + MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}

	/**
	 * Gets the time for which data is requested.
	 */
	protected Date getTimeTravelDate(HistoryAccessOption historyAccessOption) {
		// The value is in milliseconds since 1970. Without a timestamp in the option, the current
		// time is used.
		return new Date(historyAccessOption.getTimestampOrNow());
	}
}
