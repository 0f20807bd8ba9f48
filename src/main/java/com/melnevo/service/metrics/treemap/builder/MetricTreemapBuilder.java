package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.color.ColorUtils;

/**
 * Builds a treemap of the metric directory of a path: areas by one metric, colors of the files by another (numeric
 * values are scaled between minimum and maximum, assessments are blended from their traffic light colors).
 */
public class MetricTreemapBuilder extends TreemapBuilderBase<TreeMapNode> {

	/** The parameters. */
	private final MetricTreemapBuilderParameters parameters;

	/** The index of the issue metrics, <code>null</code> for a treemap of the metric directory. */
	private final IssueMetricIndex issueMetricIndex;

	/** The context in which issue metrics are evaluated. */
	private final IMetricEvaluationContext metricEvaluationContext;

	/** The time at which issue metrics are evaluated. */
	private final HistoryAccessOption historyAccessOption;

	/** The computed entries of issue metric folders and metrics by path. */
	private final Map<String, MetricDirectoryEntry> issueMetricEntries = new HashMap<>();

	/** The value mapped to the lightest color. */
	private double minValue;

	/** The value mapped to the base color. */
	private double maxValue;

	/** Constructor. */
	public MetricTreemapBuilder(MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);
		this.parameters = parameters;
		this.issueMetricIndex = null;
		this.metricEvaluationContext = null;
		this.historyAccessOption = null;
	}

	/**
	 * Constructor for a treemap of issue metrics: the entries are the numbers of issues that the metrics' queries
	 * match at the time of the history access option, evaluated in the given context.
	 */
	public MetricTreemapBuilder(IssueMetricIndex issueMetricIndex, MetricDirectorySchema metricDirectorySchema,
			IMetricEvaluationContext metricEvaluationContext, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(null, metricDirectorySchema, areaMetricIndex);
		this.parameters = parameters;
		this.issueMetricIndex = issueMetricIndex;
		this.metricEvaluationContext = metricEvaluationContext;
		this.historyAccessOption = historyAccessOption;
	}

	/** {@inheritDoc} */
	@Override
	public TreeMapNode buildTreeMap(String uniformPath) throws StorageException, TreeMapBuilderException {
		if (issueMetricIndex != null) {
			collectIssueMetricEntries(uniformPath);
		}
		return super.buildTreeMap(uniformPath);
	}

	/** Computes the entries of the given issue metric folder (or metric) and of all folders below it. */
	private void collectIssueMetricEntries(String uniformPath) throws StorageException, TreeMapBuilderException {
		MetricDirectoryEntry entry;
		try {
			entry = IssueMetricQueryUtils.getIssueMetricEntry(uniformPath, historyAccessOption.getTimestampOrNow(),
					metricEvaluationContext.getProjectStorageSystem(), metricEvaluationContext.getGlobalStorageSystem(),
					metricEvaluationContext.getUser());
		} catch (BadRequestException e) {
			throw new TreeMapBuilderException(e.getMessage(), e);
		}
		issueMetricEntries.put(uniformPath, entry);
		if (!entry.hasChildren()) {
			return;
		}
		for (String child : entry.getChildMetricsMap().keySet()) {
			String childPath = joinPath(uniformPath, child);
			if (issueMetricIndex.getResourceTypeForPath(childPath) == EResourceType.DIRECTORY) {
				collectIssueMetricEntries(childPath);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected MetricDirectoryEntry getEntry(String uniformPath) throws StorageException {
		if (issueMetricIndex != null) {
			return issueMetricEntries.get(uniformPath);
		}
		return super.getEntry(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isIncluded(MetricDirectoryEntry entry) {
		if (entry.hasChildren()) {
			return true;
		}
		String path = entry.getUniformPath();
		if (parameters.includePattern != null && !parameters.includePattern.matcher(path).matches()) {
			return false;
		}
		return parameters.excludePattern == null || !parameters.excludePattern.matcher(path).matches();
	}

	/** {@inheritDoc} */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) {
		minValue = Double.POSITIVE_INFINITY;
		maxValue = Double.NEGATIVE_INFINITY;
		for (MetricDirectoryEntry entry : entries) {
			Object value = getColorValue(entry);
			if (!entry.hasChildren() && value instanceof Number) {
				double number = ((Number) value).doubleValue();
				minValue = Math.min(minValue, number);
				maxValue = Math.max(maxValue, number);
			}
		}
		if (parameters.specifiedMinValue != -1) {
			minValue = parameters.specifiedMinValue;
		}
		if (parameters.specifiedMaxValue != -1) {
			maxValue = parameters.specifiedMaxValue;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String path = entry.getUniformPath();
		if (entry.hasChildren() || parameters.colorMetricIndex < 0) {
			return new TreeMapNode(path, getArea(entry), null, null);
		}
		Object value = getColorValue(entry);
		return new TreeMapNode(path, getArea(entry), String.valueOf(value), determineColor(value));
	}

	/** Returns the color metric value of the given entry. */
	private Object getColorValue(MetricDirectoryEntry entry) {
		if (parameters.colorMetricIndex < 0) {
			return null;
		}
		return entry.getValueOrDefault(parameters.colorMetricIndex, parameters.colorMetricDefaultValue);
	}

	/** Determines the color of a file from its color metric value. */
	private Color determineColor(Object value) {
		if (value instanceof Assessment) {
			return blendAssessment((Assessment) value);
		}
		if (!(value instanceof Number)) {
			return Color.WHITE;
		}
		double relativeValue = 1;
		if (maxValue > minValue) {
			relativeValue = (((Number) value).doubleValue() - minValue) / (maxValue - minValue);
		}
		relativeValue = Math.max(0, Math.min(1, relativeValue));
		return ColorUtils.blend(relativeValue, parameters.baseColor, Color.WHITE);
	}

	/** Blends the traffic light colors of the given assessment by their frequency. */
	private static Color blendAssessment(Assessment assessment) {
		if (assessment.getSize() == 0) {
			return Color.WHITE;
		}
		double red = assessment.getRelativeColorFrequency(ETrafficLightColor.RED);
		double yellow = assessment.getRelativeColorFrequency(ETrafficLightColor.YELLOW);
		double green = assessment.getRelativeColorFrequency(ETrafficLightColor.GREEN);
		double sum = red + yellow + green;
		if (sum <= 0) {
			return Color.GRAY;
		}
		int r = (int) Math.round((red * 255 + yellow * 255) / sum);
		int g = (int) Math.round((yellow * 255 + green * 200) / sum);
		return new Color(Math.min(255, r), Math.min(255, g), 0);
	}
}
