package org.solmerio.engine.index.configuration.analyses;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Map;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

/** Names of the metrics computed by the analysis, and the defaults that belong to them. */
public final class MetricNames {

	/** Color used for metrics without a specific default color. */
	private static final Color DEFAULT_COLOR = Color.blue;

	/** Default colors of metrics, by metric name. */
	private static final Map<String, Color> DEFAULT_COLORS = Map.of("Clone Coverage", Color.red,
			"Comment Completeness", Color.green, "Lines of Code", Color.blue, "Source Lines of Code", Color.blue);

	/** The metrics counting the findings of one finding category. */
	public static final FindingsByCategoryMetrics FINDINGS_COUNT_BY_CATEGORY = new FindingsByCategoryMetrics();

	/** No instances. */
	private MetricNames() {
		// static only
	}

	/**
	 * Returns the default color of the metric with the given name, or blue if the metric has no
	 * specific color.
	 */
	public static Color getDefaultColor(String metricName) {
		return DEFAULT_COLORS.getOrDefault(metricName, DEFAULT_COLOR);
	}

	/** Creates the schema entries of the per-category findings metrics. */
	public static final class FindingsByCategoryMetrics {

		/** Number of lines of code that a findings density refers to. */
		private static final int DENSITY_LINES = 1000;

		/** Use {@link MetricNames#FINDINGS_COUNT_BY_CATEGORY}. */
		private FindingsByCategoryMetrics() {
			// single instance
		}

		/**
		 * Returns the metric counting the findings of the given category. If {@code sizeMetric} is
		 * set, the count is marked as a size metric (a value that grows with the code).
		 */
		public MetricDirectorySchemaEntry createFindingsCountMetricForCategory(String category,
				boolean sizeMetric) {
			EnumSet<EMetricProperty> properties = EnumSet.noneOf(EMetricProperty.class);
			if (sizeMetric) {
				properties.add(EMetricProperty.SIZE_METRIC);
			}
			return new MetricDirectorySchemaEntry("Findings (" + category + ")",
					"Number of findings in category " + category, EAggregation.SUM, EMetricValueType.NUMERIC,
					properties);
		}

		/**
		 * Returns the metric giving the number of findings of the given category per
		 * {@value #DENSITY_LINES} lines of code.
		 */
		public MetricDirectorySchemaEntry createFindingsDensityMetricForCategory(String category) {
			return new MetricDirectorySchemaEntry("Findings Density (" + category + ")",
					"Number of findings in category " + category + " per " + DENSITY_LINES + " lines of code",
					EAggregation.SUM, EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.RATIO_METRIC));
		}
	}
}
