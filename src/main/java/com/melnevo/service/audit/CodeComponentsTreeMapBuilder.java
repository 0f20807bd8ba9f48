package com.melnevo.service.audit;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.service.audit.CodeComponentsTreeMapService.EVisualizationContent;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.metrics.treemap.builder.TreemapBuilderBase;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Builds a treemap that colors each file by its top-level component (the first path segment
 * below the root path) or by its language. Each component or language gets its own color, listed
 * in the legend. With a highlight pattern, only the components or languages whose name matches it
 * are colored (in the highlight color if one is given); the others stay light gray.
 */
public class CodeComponentsTreeMapBuilder extends TreemapBuilderBase<TreeMapNode> {

	/** The colors given to the components or languages in turn. */
	private static final Color[] PALETTE = { new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c),
			new Color(0xd62728), new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f),
			new Color(0xbcbd22), new Color(0x17becf) };

	/** The color of files whose component or language doesn't match the highlight pattern. */
	private static final Color NOT_HIGHLIGHTED_COLOR = Color.LIGHT_GRAY;

	/** The root path of the treemap. */
	private final UniformPath rootPath;

	/** Files must match this pattern to be shown (all are shown if <code>null</code>). */
	private final Pattern includePattern;

	/** Files matching this pattern are not shown (none are excluded if <code>null</code>). */
	private final Pattern excludePattern;

	/** The color of highlighted files, or <code>null</code> to use the palette colors. */
	private final Color highlightColor;

	/** Only components or languages matching this pattern are colored, if present. */
	private final Optional<Pattern> highlightPattern;

	/** Whether components or languages are colored. */
	private final EVisualizationContent visualizationContent;

	/** The colors by component or language name, in order of appearance. */
	private final Map<String, Color> colorsByLegendText = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param highlightColor
	 *            the highlight color as 6-digit hex value without preceding #, or <code>null</code>
	 */
	public CodeComponentsTreeMapBuilder(UniformPath rootPath, TreeMapRequestOptions treemapRequestOptions,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			String highlightColor, Optional<Pattern> highlightPattern, EVisualizationContent visualizationContent) {
		super(metricDirectoryIndex, metricDirectorySchema, treemapRequestOptions.areaMetricIndex);
		this.rootPath = rootPath;
		this.includePattern = treemapRequestOptions.includePattern;
		this.excludePattern = treemapRequestOptions.excludePattern;
		this.highlightColor = parseColor(highlightColor);
		this.highlightPattern = highlightPattern;
		this.visualizationContent = visualizationContent;
	}

	/** Parses a 6-digit hex color, or returns <code>null</code> for none or an invalid one. */
	private static Color parseColor(String hexColor) {
		if (hexColor == null || !hexColor.matches("[0-9a-fA-F]{6}")) {
			return null;
		}
		return new Color(Integer.parseInt(hexColor, 16));
	}

	/**
	 * Builds the treemap of the given path.
	 *
	 * @throws TreeMapBuilderException
	 *             if there are no metrics for the path
	 */
	public FilteredTreeMapWrapper getWrapper(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
		colorsByLegendText.clear();
		TreeMapNode treemap = buildTreeMap(uniformPath.toString());
		return new FilteredTreeMapWrapper(treemap, colorsByLegendText.size());
	}

	/** Returns the HTML colors (e.g. #ff0000) of the colored components or languages by name. */
	public Map<String, String> getColorHashByLegendText() {
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, Color> entry : colorsByLegendText.entrySet()) {
			Color color = entry.getValue();
			result.put(entry.getKey(),
					String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
		}
		return result;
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
		String legendText = determineLegendText(path);
		if (highlightPattern.isPresent() && !highlightPattern.get().matcher(legendText).find()) {
			return new TreeMapNode(path, getArea(entry), legendText, NOT_HIGHLIGHTED_COLOR);
		}
		Color color = colorsByLegendText.computeIfAbsent(legendText, text -> {
			if (highlightPattern.isPresent() && highlightColor != null) {
				return highlightColor;
			}
			return PALETTE[colorsByLegendText.size() % PALETTE.length];
		});
		return new TreeMapNode(path, getArea(entry), legendText, color);
	}

	/** Returns the top-level component or the language of the file with the given path. */
	private String determineLegendText(String path) {
		if (visualizationContent == EVisualizationContent.LANGUAGES) {
			return ELanguage.fromPath(path).name();
		}
		String root = rootPath.toString();
		String relativePath = path;
		if (!root.isEmpty() && path.startsWith(root)) {
			relativePath = path.substring(root.length());
		}
		while (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		int end = relativePath.indexOf('/');
		if (end < 0) {
			// a file directly in the root path forms its own component
			return relativePath;
		}
		return relativePath.substring(0, end);
	}
}
