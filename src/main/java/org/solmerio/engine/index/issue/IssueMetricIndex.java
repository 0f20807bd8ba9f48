package org.solmerio.engine.index.issue;

import com.melnevo.index.issues.IssueQueryIndex;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The stored issue queries of the {@link IssueQueryIndex} (the same store), seen as issue metrics by uniform path: the
 * path of a query is {@link #ISSUE_METRIC_PATH_PREFIX}, the separator and its name. The paths form a tree of folders
 * (containers) with metrics as leaves.
 */
@Index(name = IssueQueryIndex.INDEX_NAME)
public class IssueMetricIndex extends IssueQueryIndex {

	/** The prefix of all issue metric paths (the first path segment). */
	public static final String ISSUE_METRIC_PATH_PREFIX = UniformPath.EType.ISSUES.getPrefix();

	/** The separator of path segments. */
	private static final String SEPARATOR = "/";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		super(store);
	}

	/** Returns the stored query of the issue metric path, or {@code null} if the path names none. */
	public StoredQueryDescriptor getQueryForPath(String uniformPath) throws StorageException {
		if (!uniformPath.startsWith(ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR)) {
			return null;
		}
		return getValue(uniformPath.substring(ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR.length()));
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
				StoredQueryDescriptor descriptor = getQueryForPath(uniformPath + SEPARATOR + childName);
				containerInfo.insertOrUpdateChildElementWithHash(childName,
						Integer.toHexString(Objects.hash(descriptor.getName(), descriptor.getQuery())));
			}
		}
		return containerInfo;
	}

	/** Returns whether the path is a metric (file) or a folder (directory). */
	public EResourceType getResourceTypeForPath(String uniformPath) throws StorageException {
		if (getQueryForPath(uniformPath) != null) {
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
		List<String> names = getAllKeys();
		for (String name : names) {
			String key = ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR + name;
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
