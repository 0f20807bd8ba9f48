package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.metrics.treemap.builder.TreemapBuilderBase;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Builds a treemap of the results of the copyright license analysis: a file whose licenses are all customer licenses
 * is green, a file with another license has the base color (and counts as match), a file without license is white.
 * The color metric is not used, as files are colored by their licenses.
 */
public class LicenseTreeMapBuilder extends TreemapBuilderBase<TreeMapNode> {

	/** The legend text of files with only customer licenses. */
	private static final String CUSTOMER_LICENSE_TEXT = "Customer license";

	/** The legend text of files with another license. */
	private static final String OTHER_LICENSE_TEXT = "Other license";

	/** The legend text of files without license. */
	private static final String NO_LICENSE_TEXT = "No license";

	/** Files must match this pattern to be shown (all are shown if <code>null</code>). */
	private final Pattern includePattern;

	/** Files matching this pattern are not shown (none are excluded if <code>null</code>). */
	private final Pattern excludePattern;

	/** The color of files with licenses other than the customer licenses. */
	private final Color baseColor;

	/** The licenses of the customer. */
	private final Set<String> customerLicenses;

	/** The licenses found in the files. */
	private final CopyrightLicenseIndex licenseIndex;

	/** The number of files with licenses other than the customer licenses. */
	private int numberOfMatches;

	/** The colors of the legend by legend text. */
	private final Map<String, Color> colorsByLegendText = new TreeMap<>();

	/** Constructor. */
	public LicenseTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			int colorMetricIndex, Object colorMetricDefaultValue, Color baseColor, Set<String> customerLicenses,
			CopyrightLicenseIndex licenseIndex) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.baseColor = baseColor;
		this.customerLicenses = customerLicenses;
		this.licenseIndex = licenseIndex;
	}

	/**
	 * Builds the treemap of the given path with the number of files with other licenses and the legend.
	 *
	 * @throws TreeMapBuilderException
	 *             if there are no metrics for the path
	 */
	public FilteredTreeMapWrapper getWrapper(String uniformPath) throws StorageException, TreeMapBuilderException {
		numberOfMatches = 0;
		colorsByLegendText.clear();
		FilteredTreeMapWrapper wrapper = new FilteredTreeMapWrapper(buildTreeMap(uniformPath), numberOfMatches);
		Map<String, String> legend = new TreeMap<>();
		colorsByLegendText.forEach((text, color) -> legend.put(text,
				String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue())));
		wrapper.setColorHashByLegendText(legend);
		return wrapper;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isIncluded(MetricDirectoryEntry entry) {
		return isIncludedByPatterns(entry, includePattern, excludePattern);
	}

	/** {@inheritDoc} */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) {
		// files are colored by license, not by value
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String path = entry.getUniformPath();
		if (entry.hasChildren()) {
			return new TreeMapNode(path, getArea(entry), null, null);
		}
		List<String> licenses;
		try {
			licenses = licenseIndex.getValue(path);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read the licenses of " + path, e);
		}
		if (licenses == null || licenses.isEmpty()) {
			colorsByLegendText.put(NO_LICENSE_TEXT, Color.WHITE);
			return new TreeMapNode(path, getArea(entry), NO_LICENSE_TEXT, Color.WHITE);
		}
		String legendText = CUSTOMER_LICENSE_TEXT;
		Color color = Color.GREEN;
		if (!customerLicenses.containsAll(licenses)) {
			numberOfMatches++;
			legendText = OTHER_LICENSE_TEXT;
			color = baseColor;
		}
		colorsByLegendText.put(legendText, color);
		return new TreeMapNode(path, getArea(entry), String.join(", ", licenses), color);
	}
}
