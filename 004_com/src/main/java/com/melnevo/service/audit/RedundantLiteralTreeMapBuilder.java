/*
 * Colours a treemap of the project's directories by how many redundant literals each file
 * contains. The constructor inverts the service's literal-to-files results into a per-file counter
 * of literals. determineValueRange takes the largest per-file total as the colour scale.
 * createNode labels each entry with the aggregated count below its path and tints only entries
 * that are themselves files. isFileUnderPath is the shared path rule, used both to test for
 * findings and to aggregate them.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.TreemapBuilderBase;

import java.awt.Color;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;

public class RedundantLiteralTreeMapBuilder extends TreemapBuilderBase<TreeMapNode> {

    /**
     * Keyed by uniform file path; each literal is counted once per file it is listed for, however
     * often it appears in that file.
     */
    private final Map<String, CounterSet<String>> fileToLiteralCount = new HashMap<>();

    /**
     * Divisor for the colour scale; it starts at 1 and falls back to 1, so it is never zero.
     */
    private int maxLiteralInSingleFile = 1;

    public RedundantLiteralTreeMapBuilder(MetricDirectoryIndex metricDirectoryIndex,
                                          MetricDirectorySchema metricDirectorySchema, int areaMetricIndex, List<RedundantLiteralService.RedundantLiteralInfo> infos) {
        super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);

        for (RedundantLiteralService.RedundantLiteralInfo info : infos) {
            for (String file : info.getFiles()) {
                if (!fileToLiteralCount.containsKey(file)) {
                    fileToLiteralCount.put(file, new CounterSet<>());
                }

                fileToLiteralCount.get(file).inc(info.getLiteral());
            }
        }
    }

    private boolean pathHasReduntantLiterals(MetricDirectoryEntry entry) {
        // Matches whole path segments, so similarly named siblings are not included.
        return fileToLiteralCount.keySet().stream().anyMatch(file -> isFileUnderPath(file, entry.getUniformPath()));
    }

    /** Returns whether the file is the given path or lies below it. */
    private static boolean isFileUnderPath(String file, String path) {
        // Example: path 'src/a' covers 'src/a' and 'src/a/B.java' but not 'src/ab/C.java'; an
        // empty path is the root and covers every file.
        return path.isEmpty() || file.equals(path) || (path.endsWith("/") && file.startsWith(path))
                || file.startsWith(path + "/");
    }

    @Override
    protected void determineValueRange(List<MetricDirectoryEntry> entries) {
        // Ignores the entries argument and scans every file from the service results, so the scale
        // is the same for every subtree shown.
        maxLiteralInSingleFile = fileToLiteralCount.values().stream()
                .map(CounterSet::getTotal)
                .max(Comparator.naturalOrder())
                .orElse(1);
    }

    @Override
    protected TreeMapNode createNode(MetricDirectoryEntry entry) {
        String searchResult = "No redundant literals found.";
        double relativeValue = 0;

        if (pathHasReduntantLiterals(entry)) {
            CounterSet<String> literalCounter = getAggredatedLiteralCountForPath(entry.getUniformPath());
            int total = literalCounter.getTotal();

            searchResult = total + " redundant literals";

            // Only an entry that is itself a listed file gets a colour intensity; directories keep
            // 0 and differ from clean entries only in their label. Example: 3 literals against a
            // maximum of 6 gives 0.5.
            if (fileToLiteralCount.containsKey(entry.getUniformPath())) {
                relativeValue = total * 1.0 / maxLiteralInSingleFile;
            }
        }

        // relativeValue stays between 0 and 1, because the divisor is the largest per-file total.
        Color nodeColor = ColorUtils.blend(relativeValue, Color.BLUE, Color.WHITE);

        // The node's area comes from the chosen metric, independent of the literal counts.
        return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), searchResult, nodeColor);
    }

    /**
     * Returns the count of literal occurrences for a given path.
     *
     * @param uniformPath - the path for which the count will be returned.
     * @return the literal count.
     */
    private CounterSet<String> getAggredatedLiteralCountForPath(String uniformPath) {
        // Merges the counters of every file at or below the given path.
        CounterSet<String> literalCounter = new CounterSet<>();
        for (Map.Entry<String, CounterSet<String>> entry : fileToLiteralCount.entrySet()) {
            if (isFileUnderPath(entry.getKey(), uniformPath)) {
                literalCounter.add(entry.getValue());
            }
        }
        return literalCounter;
    }
}
