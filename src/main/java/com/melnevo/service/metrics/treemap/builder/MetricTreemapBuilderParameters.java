package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.regex.Pattern;

/** The parameters of a {@link MetricTreemapBuilder}: which files are shown and how they are colored. */
public class MetricTreemapBuilderParameters {

	/** Files must match this pattern to be shown (all are shown if <code>null</code>). */
	public final Pattern includePattern;

	/** Files matching this pattern are not shown (none are excluded if <code>null</code>). */
	public final Pattern excludePattern;

	/** The position of the metric that determines the colors, or -1 to not color by a metric. */
	public final int colorMetricIndex;

	/** The color metric value of files without a value. */
	public final Object colorMetricDefaultValue;

	/** The color of the largest numeric values. */
	public final Color baseColor;

	/** The value mapped to the lightest color, or -1 to use the smallest value. */
	public final double specifiedMinValue;

	/** The value mapped to the base color, or -1 to use the largest value. */
	public final double specifiedMaxValue;

	/** Constructor. */
	public MetricTreemapBuilderParameters(Pattern includePattern, Pattern excludePattern, int colorMetricIndex,
			Object colorMetricDefaultValue, Color baseColor, double specifiedMinValue, double specifiedMaxValue) {
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.colorMetricIndex = colorMetricIndex;
		this.colorMetricDefaultValue = colorMetricDefaultValue;
		this.baseColor = baseColor;
		this.specifiedMinValue = specifiedMinValue;
		this.specifiedMaxValue = specifiedMaxValue;
	}
}
