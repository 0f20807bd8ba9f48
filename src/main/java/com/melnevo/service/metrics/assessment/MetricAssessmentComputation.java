package com.melnevo.service.metrics.assessment;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

/**
 * Rates metric values of the project of a service request against the thresholds of one threshold
 * configuration, as the configuration was at the evaluation date.
 */
public class MetricAssessmentComputation {

	/** Separator of the yellow and the red bound in an assessment specification. */
	private static final String ASSESSMENT_SPECIFICATION_SEPARATOR = ",";

	/** The name of the threshold configuration. */
	private final String thresholdConfigurationName;

	/** The date at which the thresholds are evaluated. */
	private final Date evaluationDate;

	/** Gives access to the project and global storage. */
	private final ISolmeRioServiceInfo serviceInfo;

	/** The user for whom the assessments are computed. */
	private final User user;

	/** The configuration with its base configurations merged in; loaded on first use. */
	private MetricThresholdConfiguration evaluatedConfiguration;

	/** Constructor. */
	public MetricAssessmentComputation(String thresholdConfigurationName, Date evaluationDate,
			ISolmeRioServiceInfo serviceInfo, User user) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.evaluationDate = evaluationDate;
		this.serviceInfo = serviceInfo;
		this.user = user;
	}

	/**
	 * Rates the value of the identified threshold's metric at the given path. Returns an empty
	 * optional if the configuration has no such threshold or the project has no such metric.
	 *
	 * @throws BadRequestException
	 *             if the threshold configuration doesn't exist
	 * @throws MetricThresholdConfigurationException
	 *             if the configuration or the threshold's bounds are malformed
	 */
	public Optional<MetricAssessment> computeSingleAssessment(String uniformPath,
			MetricThresholdIdentifier thresholdIdentifier, HistoryAccessOption historyAccessOption)
			throws StorageException, MetricThresholdConfigurationException, BadRequestException {
		Optional<MetricThreshold> foundThreshold = getEvaluatedConfiguration()
				.findThreshold(thresholdIdentifier.getGroupName(), thresholdIdentifier.getThresholdDisplayName());
		if (!foundThreshold.isPresent()) {
			return Optional.empty();
		}
		MetricThreshold threshold = foundThreshold.get();

		SchemaAwareStorageSystem projectStorage = serviceInfo.getProjectStorageSystem();
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath, projectStorage,
				historyAccessOption);
		int valuePosition = schema.getValuePosition(threshold.getMetricName());
		if (valuePosition == -1) {
			return Optional.empty();
		}
		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(valuePosition);
		MetricDirectoryIndex metricDirectoryIndex = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				projectStorage, historyAccessOption);
		MetricDirectoryEntry metricEntry = metricDirectoryIndex.getValue(uniformPath);
		Object value = schemaEntry.getValueType().getDefaultValue();
		if (metricEntry != null) {
			value = metricEntry.getValueOrDefault(valuePosition, value);
		}

		ETrafficLightColor rating = ETrafficLightColor.UNKNOWN;
		double[] bounds = { 0.0, 0.0 };
		if (threshold.getAssessmentSpecification() != null) {
			bounds = parseBounds(threshold);
			rating = assess(value, bounds, threshold.getEvaluationOptions());
		}
		return Optional.of(new MetricAssessment(schemaEntry, MetricValueBase.createWithRawValue(schemaEntry, value),
				rating, ETrend.NA, "-", new EvaluatedMetricThreshold(threshold, evaluationDate, bounds[0], bounds[1]),
				metricEntry != null));
	}

	/** Loads the threshold configuration as of the evaluation date (once) and merges its bases in. */
	private MetricThresholdConfiguration getEvaluatedConfiguration()
			throws StorageException, MetricThresholdConfigurationException, BadRequestException {
		if (evaluatedConfiguration == null) {
			MetricThresholdConfiguration configuration = ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
					thresholdConfigurationName, true, serviceInfo.getProjectId(), serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), evaluationDate, true);
			if (configuration == null) {
				throw new BadRequestException("Threshold Configuration '" + thresholdConfigurationName
						+ "' doesn't exist (requested by " + userName() + ").");
			}
			evaluatedConfiguration = configuration.createEvaluatedConfigurationFromBaseConfigurations();
		}
		return evaluatedConfiguration;
	}

	/** Returns the name of the user for messages. */
	private String userName() {
		if (user == null) {
			return "unknown user";
		}
		return user.getUsername();
	}

	/**
	 * Rates the value: numbers against the bounds (upwards if the red bound is above the yellow
	 * one, downwards otherwise), assessments by their number of red entries.
	 */
	private static ETrafficLightColor assess(Object value, double[] bounds,
			Set<EThresholdEvaluationOption> evaluationOptions) {
		double number;
		if (value instanceof Number) {
			number = ((Number) value).doubleValue();
		} else if (value instanceof Assessment) {
			Assessment assessment = (Assessment) value;
			int redCount = assessment.getColorFrequency(ETrafficLightColor.RED);
			if (evaluationOptions.contains(EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)
					&& redCount > 0) {
				return ETrafficLightColor.RED;
			}
			number = redCount;
		} else {
			return ETrafficLightColor.UNKNOWN;
		}

		double yellowBound = bounds[0];
		double redBound = bounds[1];
		if (redBound >= yellowBound) {
			if (number > redBound) {
				return ETrafficLightColor.RED;
			}
			if (number > yellowBound) {
				return ETrafficLightColor.YELLOW;
			}
			return ETrafficLightColor.GREEN;
		}
		if (number < redBound) {
			return ETrafficLightColor.RED;
		}
		if (number < yellowBound) {
			return ETrafficLightColor.YELLOW;
		}
		return ETrafficLightColor.GREEN;
	}

	/** Returns the yellow and the red bound of the threshold's assessment specification. */
	private static double[] parseBounds(MetricThreshold threshold) throws MetricThresholdConfigurationException {
		String specification = threshold.getAssessmentSpecification();
		String[] parts = specification.split(ASSESSMENT_SPECIFICATION_SEPARATOR);
		if (parts.length != 2) {
			throw new MetricThresholdConfigurationException("The bounds '" + specification + "' of threshold '"
					+ threshold.getDisplayName() + "' must have the format '<yellow bound>, <red bound>'.");
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			throw new MetricThresholdConfigurationException("The bounds '" + specification + "' of threshold '"
					+ threshold.getDisplayName() + "' are not numbers.");
		}
	}
}
