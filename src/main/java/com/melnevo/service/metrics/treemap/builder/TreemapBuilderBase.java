package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for builders that create a treemap from the metric directory of a path: one node per directory and
 * file below the path, sized by the metric at {@link #areaMetricIndex}. Subclasses decide how a node looks (e.g. its
 * color) in {@link #createNode(MetricDirectoryEntry)}.
 * 
 * @param <T>
 *            the type of the nodes.
 */
public abstract class TreemapBuilderBase<T extends TreeMapNode> {

	/** The index holding the metric values. */
	protected final MetricDirectoryIndex metricDirectoryIndex;

	/** The schema of the metric values. */
	protected final MetricDirectorySchema metricDirectorySchema;

	/** The position of the metric that determines the areas. */
	protected final int areaMetricIndex;

	/** Constructor. */
	protected TreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex) {
		this.metricDirectoryIndex = metricDirectoryIndex;
		this.metricDirectorySchema = metricDirectorySchema;
		this.areaMetricIndex = areaMetricIndex;
	}

	/**
	 * Builds the treemap for the given path. Elements with an empty area are left out.
	 * 
	 * @throws TreeMapBuilderException
	 *             if there are no metrics for the path.
	 */
	public T buildTreeMap(String uniformPath) throws StorageException, TreeMapBuilderException {
		MetricDirectoryEntry rootEntry = getEntry(uniformPath);
		if (rootEntry == null) {
			throw new TreeMapBuilderException("No metrics available for " + uniformPath);
		}
		prepare(uniformPath);
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		collectEntries(rootEntry, entries);
		determineValueRange(entries);
		return buildNode(rootEntry);
	}

	/** Hook called before the entries are collected. Does nothing by default. */
	protected void prepare(String uniformPath) throws StorageException, TreeMapBuilderException {
		// nothing to prepare by default
	}

	/** Collects the given entry and all entries below it (depth first). */
	private void collectEntries(MetricDirectoryEntry entry, List<MetricDirectoryEntry> entries)
			throws StorageException {
		entries.add(entry);
		for (MetricDirectoryEntry child : getChildEntries(entry)) {
			collectEntries(child, entries);
		}
	}

	/** Creates the node for the given entry and its (non-empty, included) descendants. */
	private T buildNode(MetricDirectoryEntry entry) throws StorageException {
		T node = createNode(entry);
		for (MetricDirectoryEntry child : getChildEntries(entry)) {
			if (!isIncluded(child) || getArea(child) <= 0) {
				continue;
			}
			node.addChild(buildNode(child));
		}
		return node;
	}

	/**
	 * Returns the entries of the children of the given entry. A child with an own index entry (a directory) is read
	 * from the index; the values of other children (files) are taken from the entry itself.
	 */
	protected List<MetricDirectoryEntry> getChildEntries(MetricDirectoryEntry entry) throws StorageException {
		List<MetricDirectoryEntry> children = new ArrayList<>();
		if (!entry.hasChildren()) {
			return children;
		}
		for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
			String childPath = joinPath(entry.getUniformPath(), child.getKey());
			MetricDirectoryEntry childEntry = getEntry(childPath);
			if (childEntry == null) {
				childEntry = new MetricDirectoryEntry(childPath, child.getValue());
			}
			children.add(childEntry);
		}
		return children;
	}

	/** Returns the entry stored for the given path, or <code>null</code> if there is none. */
	protected MetricDirectoryEntry getEntry(String uniformPath) throws StorageException {
		return metricDirectoryIndex.getValue(uniformPath);
	}

	/** Joins a parent path and a child name. */
	protected static String joinPath(String parentPath, String childName) {
		if (parentPath == null || parentPath.isEmpty()) {
			return childName;
		}
		if (parentPath.endsWith("/")) {
			return parentPath + childName;
		}
		return parentPath + "/" + childName;
	}

	/** Returns the area of the given entry. */
	protected double getArea(MetricDirectoryEntry entry) {
		Object value = entry.getValueOrDefault(areaMetricIndex, 0);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return 0;
	}

	/** Returns whether the given entry is part of the treemap. All entries are by default. */
	protected boolean isIncluded(MetricDirectoryEntry entry) {
		return true;
	}

	/**
	 * Returns whether the given entry passes the patterns: directories always do, files if their uniform path
	 * matches the include pattern (if any) and not the exclude pattern (if any).
	 */
	protected static boolean isIncludedByPatterns(MetricDirectoryEntry entry, Pattern includePattern,
			Pattern excludePattern) {
		if (entry.hasChildren()) {
			return true;
		}
		String path = entry.getUniformPath();
		if (includePattern != null && !includePattern.matcher(path).matches()) {
			return false;
		}
		return excludePattern == null || !excludePattern.matcher(path).matches();
	}

	/**
	 * Determines the range of the values shown in the treemap (e.g. for scaling colors) from all entries. Does
	 * nothing by default.
	 */
	protected void determineValueRange(List<MetricDirectoryEntry> entries) {
		// no value range by default
	}

	/** Creates the node for the given entry. */
	protected abstract T createNode(MetricDirectoryEntry entry);
}
