package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for builders of treemaps whose files are colored by a numeric value that is calculated per file (e.g.
 * the number of authors): the larger the value relative to the largest one, the more intense the base color.
 * Include and exclude patterns restrict the files shown.
 * 
 * @param <V>
 *            the type of the values.
 */
public abstract class NumericValueTreeMapBuilderBase<V extends Number> extends TreemapBuilderBase<TreeMapNode> {

	/** Files must match this pattern to be shown (all are shown if <code>null</code>). */
	private final Pattern includePattern;

	/** Files matching this pattern are not shown (none are excluded if <code>null</code>). */
	private final Pattern excludePattern;

	/** The value of files without a calculated value. */
	private final double defaultValue;

	/** The color of the largest value. */
	private final Color baseColor;

	/** The logger. */
	protected final ILogger logger;

	/** The values by uniform path. */
	private Map<String, V> values = new HashMap<>();

	/** The largest value. */
	private double maxValue = 0;

	/** Constructor. */
	protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			Object colorMetricDefaultValue, Color baseColor, ILogger logger) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		double defaultNumber = 0;
		if (colorMetricDefaultValue instanceof Number) {
			defaultNumber = ((Number) colorMetricDefaultValue).doubleValue();
		}
		this.defaultValue = defaultNumber;
		this.baseColor = baseColor;
		this.logger = logger;
	}

	/** Calculates the values of the files at or below the given path, by uniform path. */
	protected abstract Map<String, V> calculateValues(String path) throws StorageException;

	/** {@inheritDoc} */
	@Override
	protected void prepare(String uniformPath) throws StorageException {
		values = calculateValues(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) {
		maxValue = 0;
		for (MetricDirectoryEntry entry : entries) {
			if (!entry.hasChildren()) {
				maxValue = Math.max(maxValue, getValue(entry.getUniformPath()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isIncluded(MetricDirectoryEntry entry) {
		return isIncludedByPatterns(entry, includePattern, excludePattern);
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String path = entry.getUniformPath();
		if (entry.hasChildren()) {
			return new TreeMapNode(path, getArea(entry), null, null);
		}
		double value = getValue(path);
		double relativeValue = 0;
		if (maxValue > 0) {
			relativeValue = value / maxValue;
		}
		return new TreeMapNode(path, getArea(entry), formatValue(value),
				ColorUtils.blend(relativeValue, baseColor, Color.WHITE));
	}

	/** Returns the value of the file with the given path. */
	private double getValue(String path) {
		V value = values.get(path);
		if (value == null) {
			return defaultValue;
		}
		return value.doubleValue();
	}

	/** Formats a value for display (without fraction digits for whole numbers). */
	private static String formatValue(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}
}
