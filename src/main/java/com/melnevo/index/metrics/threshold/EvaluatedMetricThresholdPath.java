package com.melnevo.index.metrics.threshold;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

/**
 * The bounds of one threshold of a threshold configuration over a range of time: the threshold
 * evaluated at the start and end of the range and at the evaluation date, in the order of time.
 */
public class EvaluatedMetricThresholdPath {

	/** Separator of the yellow and the red bound in an assessment specification. */
	private static final String ASSESSMENT_SPECIFICATION_SEPARATOR = ",";

	/** The name of the threshold configuration. */
	@JsonProperty("configurationName")
	private final String configurationName;

	/** The name of the threshold's group. */
	@JsonProperty("groupName")
	private final String groupName;

	/** The display name of the threshold. */
	@JsonProperty("thresholdDisplayName")
	private final String thresholdDisplayName;

	/** The threshold evaluated at the dates of the path, ordered by date. */
	@JsonProperty("evaluatedThresholds")
	private final List<EvaluatedMetricThreshold> evaluatedThresholds;

	/** Constructor. */
	private EvaluatedMetricThresholdPath(String configurationName, String groupName, String thresholdDisplayName,
			List<EvaluatedMetricThreshold> evaluatedThresholds) {
		this.configurationName = configurationName;
		this.groupName = groupName;
		this.thresholdDisplayName = thresholdDisplayName;
		this.evaluatedThresholds = evaluatedThresholds;
	}

	/**
	 * Evaluates the threshold with the given group and display name of the given configuration of
	 * the service's project at the start and end date of the range and at the evaluation date, each
	 * with the configuration as it was stored at that date. The evaluation date only counts if it
	 * lies within the range.
	 *
	 * @throws MetricThresholdConfigurationException
	 *             if the configuration or the threshold doesn't exist at one of the dates, or its
	 *             bounds are malformed
	 */
	public static EvaluatedMetricThresholdPath createWithinRange(String configurationName, String groupName,
			String thresholdDisplayName, Date evaluationDate, Date startDate, Date endDate,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, MetricThresholdConfigurationException {
		TreeSet<Date> dates = new TreeSet<>();
		dates.add(startDate);
		dates.add(endDate);
		if (!evaluationDate.before(startDate) && !evaluationDate.after(endDate)) {
			dates.add(evaluationDate);
		}

		List<EvaluatedMetricThreshold> evaluatedThresholds = new ArrayList<>();
		for (Date date : dates) {
			MetricThresholdConfiguration configuration = ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
					configurationName, true, serviceInfo.getProjectId(), serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), date, true);
			if (configuration == null) {
				throw new MetricThresholdConfigurationException(
						"Threshold configuration '" + configurationName + "' doesn't exist at " + date);
			}
			MetricThreshold threshold = configuration.createEvaluatedConfigurationFromBaseConfigurations()
					.findThreshold(groupName, thresholdDisplayName)
					.orElseThrow(() -> new MetricThresholdConfigurationException("Threshold '" + thresholdDisplayName
							+ "' in group '" + groupName + "' doesn't exist in threshold configuration '"
							+ configurationName + "' at " + date));
			double[] bounds = parseBounds(threshold);
			evaluatedThresholds.add(new EvaluatedMetricThreshold(threshold, date, bounds[0], bounds[1]));
		}
		return new EvaluatedMetricThresholdPath(configurationName, groupName, thresholdDisplayName,
				evaluatedThresholds);
	}

	/**
	 * Returns the yellow and the red bound of the threshold's assessment specification
	 * ("&lt;yellow bound&gt;, &lt;red bound&gt;"); both 0 if it has none.
	 */
	private static double[] parseBounds(MetricThreshold threshold) throws MetricThresholdConfigurationException {
		String specification = threshold.getAssessmentSpecification();
		if (specification == null) {
			return new double[] { 0.0, 0.0 };
		}
		String[] parts = specification.split(ASSESSMENT_SPECIFICATION_SEPARATOR);
		if (parts.length != 2) {
			throw new MetricThresholdConfigurationException("The bounds '" + specification + "' of threshold '"
					+ threshold.getDisplayName() + "' must have the format '<yellow bound>, <red bound>'.");
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			throw new MetricThresholdConfigurationException(
					"The bounds '" + specification + "' of threshold '" + threshold.getDisplayName()
							+ "' are not numbers.");
		}
	}
}
