package org.solmerio.engine.index.issue;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index of the issue metrics ({@link IssueMetricDescriptor}) by uniform path. All issue metric paths start with
 * {@link #ISSUE_METRIC_PATH_PREFIX}; the paths form a tree of folders (containers) with metrics as leaves.
 */
@Index(name = IssueMetricIndex.INDEX_NAME)
public class IssueMetricIndex extends SerializationBasedValueIndex<IssueMetricDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-metrics";

	/** The prefix of all issue metric paths (the first path segment). */
	public static final String ISSUE_METRIC_PATH_PREFIX = UniformPath.EType.ISSUES.getPrefix();

	/** The separator of path segments. */
	private static final String SEPARATOR = "/";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		super(store);
	}

	/** Returns whether the path is an issue metric path. */
	public static boolean isIssueMetricPath(String uniformPath) {
		return uniformPath.equals(ISSUE_METRIC_PATH_PREFIX) || uniformPath.startsWith(ISSUE_METRIC_PATH_PREFIX + SEPARATOR);
	}

	/** Returns the schema of the values of issue metrics: the number of issues. */
	public static MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry("Issues", "Number of issues matching the query",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.SIZE_METRIC)));
		return schema;
	}

	/** Returns the container info of the folder with the given path; empty if the path is no folder. */
	public ContainerInfo getContainerInfoForPath(String uniformPath) throws StorageException {
		ContainerInfo containerInfo = new ContainerInfo(uniformPath);
		for (Map.Entry<String, EResourceType> child : getChildResourceTypesForPath(uniformPath, false).entrySet()) {
			String childName = child.getKey();
			if (child.getValue() == EResourceType.DIRECTORY) {
				containerInfo.insertOrUpdateChildContainer(childName, childName);
			} else {
				IssueMetricDescriptor descriptor = getValue(uniformPath + SEPARATOR + childName);
				containerInfo.insertOrUpdateChildElementWithHash(childName, Integer.toHexString(descriptor.hashCode()));
			}
		}
		return containerInfo;
	}

	/** Returns whether the path is a metric (file) or a folder (directory). */
	public EResourceType getResourceTypeForPath(String uniformPath) throws StorageException {
		if (hasValue(uniformPath)) {
			return EResourceType.FILE;
		}
		return EResourceType.DIRECTORY;
	}

	/**
	 * Returns the resource types of the children of the folder by their path relative to it: only the direct children,
	 * or (if recursive) all descendants.
	 */
	public Map<String, EResourceType> getChildResourceTypesForPath(String uniformPath, boolean recursive)
			throws StorageException {
		String prefix = uniformPath + SEPARATOR;
		Map<String, EResourceType> result = new TreeMap<>();
		List<String> keys = getAllKeys();
		for (String key : keys) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			String relativePath = key.substring(prefix.length());
			String[] segments = relativePath.split(SEPARATOR);
			if (recursive) {
				String folder = "";
				for (int i = 0; i < segments.length - 1; i++) {
					folder += (i == 0 ? "" : SEPARATOR) + segments[i];
					result.put(folder, EResourceType.DIRECTORY);
				}
				result.put(relativePath, EResourceType.FILE);
			} else if (segments.length == 1) {
				result.put(relativePath, EResourceType.FILE);
			} else {
				result.put(segments[0], EResourceType.DIRECTORY);
			}
		}
		return result;
	}
}
