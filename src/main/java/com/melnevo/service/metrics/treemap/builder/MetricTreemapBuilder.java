package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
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

	/** The value mapped to the lightest color. */
	private double minValue;

	/** The value mapped to the base color. */
	private double maxValue;

	/** Constructor. */
	public MetricTreemapBuilder(MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);
		this.parameters = parameters;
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
