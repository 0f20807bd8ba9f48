package com.melnevo.service.audit;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.metrics.treemap.builder.TreemapBuilderBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Builds a treemap that colors the files containing tokens that match a search pattern. Only tokens
 * of the given token classes are searched (all tokens if no class is given). With color gradation,
 * the more matches a file has relative to the file with the most matches, the more intense its
 * color; without it, every file with a match gets the base color. Files without a match stay white.
 */
public class CodeSearchTreeMapBuilder extends TreemapBuilderBase<TreeMapNode> {

	/** Files must match this pattern to be shown (all are shown if <code>null</code>). */
	private final Pattern includePattern;

	/** Files matching this pattern are not shown (none are excluded if <code>null</code>). */
	private final Pattern excludePattern;

	/** The color of files with matches. */
	private final Color baseColor;

	/** The pattern that the text of a token must contain to count as a match. */
	private final Pattern searchPattern;

	/** The index holding the tokens of the files. */
	private final TokenElementIndex tokenIndex;

	/** The token classes that are searched; all if empty. */
	private final Set<ETokenType.ETokenClass> tokenClasses;

	/** Whether the color intensity reflects the number of matches. */
	private final boolean isColorGradationActive;

	/** The number of matches by uniform path of the file (only files with matches). */
	private final Map<String, Integer> matchCounts = new HashMap<>();

	/** The largest number of matches in a file. */
	private int maxMatchCount;

	/** The number of matches in all files. */
	private int totalMatchCount;

	/**
	 * Constructor. The color metric parameters are part of the common treemap request; the search
	 * result determines the colors here.
	 */
	public CodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, int colorMetricIndex, Object colorMetricDefaultValue, Color baseColor,
			Pattern searchPattern, TokenElementIndex tokenIndex, Set<ETokenType.ETokenClass> tokenClasses,
			boolean isColorGradationActive) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.baseColor = baseColor;
		this.searchPattern = searchPattern;
		this.tokenIndex = tokenIndex;
		this.tokenClasses = tokenClasses;
		this.isColorGradationActive = isColorGradationActive;
	}

	/**
	 * Builds the treemap of the given path and wraps it with the number of matches.
	 *
	 * @throws TreeMapBuilderException
	 *             if there are no metrics for the path
	 */
	public FilteredTreeMapWrapper getWrapper(String uniformPath) throws StorageException, TreeMapBuilderException {
		TreeMapNode treemap = buildTreeMap(uniformPath);
		return new FilteredTreeMapWrapper(treemap, totalMatchCount);
	}

	/** Counts the matches in all shown files below the given path. */
	@Override
	protected void prepare(String uniformPath) throws StorageException {
		matchCounts.clear();
		maxMatchCount = 0;
		totalMatchCount = 0;
		countMatches(metricDirectoryIndex.getValue(uniformPath));
	}

	/** Counts the matches in the files at or below the given entry. */
	private void countMatches(MetricDirectoryEntry entry) throws StorageException {
		if (entry.hasChildren()) {
			for (MetricDirectoryEntry child : getChildEntries(entry)) {
				countMatches(child);
			}
			return;
		}
		if (!isIncluded(entry)) {
			return;
		}
		TokenElementInfo tokenInfo = tokenIndex.getValue(UniformPath.valueOf(entry.getUniformPath()));
		if (tokenInfo == null) {
			return;
		}
		int count = 0;
		for (IToken token : tokenInfo.getTokens()) {
			if ((tokenClasses.isEmpty() || tokenClasses.contains(token.getType().getTokenClass()))
					&& searchPattern.matcher(token.getText()).find()) {
				count++;
			}
		}
		if (count > 0) {
			matchCounts.put(entry.getUniformPath(), count);
			maxMatchCount = Math.max(maxMatchCount, count);
			totalMatchCount += count;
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
		int count = matchCounts.getOrDefault(path, 0);
		Color color = Color.WHITE;
		if (count > 0) {
			color = baseColor;
			if (isColorGradationActive) {
				color = ColorUtils.blend((double) count / maxMatchCount, baseColor, Color.WHITE);
			}
		}
		return new TreeMapNode(path, getArea(entry), String.valueOf(count), color);
	}
}
