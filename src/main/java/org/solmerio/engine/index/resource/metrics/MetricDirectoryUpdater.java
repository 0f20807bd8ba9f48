package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;

import com.melnevo.index.metrics.FindingsCountMetricUtils;

/**
 * Keeps the directories of the project's files ({@link ContainerIndex}) and the metrics of its files and directories
 * ({@link MetricDirectoryIndex}, following the {@link MetricSchemaIndex}) in line with the files' content and their
 * findings count: each file counts as one file with its lines and findings, each directory sums its children. It runs
 * on the changes of the content and of the metrics index and updates the changed files and the directories above
 * them; their values at the job's commit also go into the trend ({@link MetricTrendIndex}), from which their history
 * is read. Under other store names it keeps another tree (the test executions'), with further metrics summed from
 * partitions of its metrics index.
 */
@ASolmeRioProcessor(description = "Updates the directories and the metrics of the files and directories.")
public class MetricDirectoryUpdater extends SolmeRioProcessorBase {

	/** The metrics computed here: name and description. */
	private static final List<Pair<String, String>> METRICS = List.of(new Pair<>("Files", "Number of files"),
			new Pair<>("Lines of Code", "Number of lines of the files"),
			new Pair<>("Findings", "Number of findings that are not blacklisted"));

	/** The directories of the files. */
	@ASolmeRioFieldParameter(parameter = ContainerIndex.INDEX_NAME, attribute = "rw-index",
			description = "The directories of the files.")
	public ContainerIndex containerIndex;

	/** The metrics of files and directories. */
	@ASolmeRioFieldParameter(parameter = MetricDirectoryIndex.INDEX_NAME, attribute = "rw-index",
			description = "The metrics of files and directories.")
	public MetricDirectoryIndex metricDirectoryIndex;

	/** The schema of the metrics of files and directories. */
	@ASolmeRioFieldParameter(parameter = MetricSchemaIndex.INDEX_NAME, attribute = "rw-index",
			description = "The schema of the metrics of files and directories.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The commit of the job, at which the values go into the trend. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the job.")
	public CommitDescriptor commit;

	/** The values of files and directories at each commit. */
	@ASolmeRioFieldParameter(parameter = MetricTrendIndex.INDEX_NAME, attribute = "rw-index",
			description = "The values of files and directories at each commit.")
	public MetricTrendIndex metricTrendIndex;

	/** Further metrics: the partition of the metrics index holding each file's numeric value, and the metric name. */
	@ASolmeRioFieldParameter(parameter = "metric", attribute = "partition", optional = true,
			description = "Further metrics: partition of the metrics index and metric name.")
	public PairList<String, String> partitionMetrics = new PairList<>();

	/** The content index. */
	private TokenElementIndex contentIndex;

	/** The delta of the content index. */
	private KeyDelta contentDelta;

	/** The metrics of single files (e.g. the findings count). */
	private MetricsIndex metricsIndex;

	/** The delta of the metrics index. */
	private KeyDelta metricsDelta;

	/** The schema of the metric values. */
	private MetricDirectorySchema schema;

	/**
	 * The changed children of the directories still to update, deepest directories first: by directory, the values
	 * and hash of each changed child by name ({@code null} for a removed child).
	 */
	private final TreeMap<String, Map<String, Pair<Object[], String>>> changedChildren = new TreeMap<>(
			Comparator.comparingInt(MetricDirectoryUpdater::getDepth).reversed()
					.thenComparing(Comparator.naturalOrder()));

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1,
			description = "The content index and its delta.")
	public void setContent(
			@ASolmeRioAttribute(name = "r-index", description = "The content index.") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the content index.")
			KeyDelta contentDelta) {
		this.contentIndex = contentIndex;
		this.contentDelta = contentDelta;
	}

	/** Sets the metrics index of single files and its delta. */
	@ASolmeRioParameter(name = MetricsIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1,
			description = "The metrics of single files and their delta.")
	public void setMetrics(
			@ASolmeRioAttribute(name = "r-index", description = "The metrics of single files.")
			MetricsIndex metricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the metrics index.")
			KeyDelta metricsDelta) {
		this.metricsIndex = metricsIndex;
		this.metricsDelta = metricsDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		updateSchema();
		Set<String> paths = new TreeSet<>(contentDelta.getAllKeysAsStrings());
		paths.addAll(PartitionIndexBase.getUniformPaths(CollectionUtils.filter(metricsDelta.getAllKeysAsStrings(),
				key -> key.contains(PartitionIndexBase.PARTITION_SEPARATOR))));
		List<String> pathList = new ArrayList<>(paths);
		List<TokenElementInfo> elements = contentIndex.getValues(pathList);
		for (int i = 0; i < pathList.size(); i++) {
			String path = pathList.get(i);
			if (elements.get(i) == null) {
				metricDirectoryIndex.removeValue(path);
				addChangedChild(path, null);
			} else {
				MetricDirectoryEntry entry = new MetricDirectoryEntry(path, schema);
				setValue(entry, "Files", 1.0);
				setValue(entry, "Lines of Code", (double) elements.get(i).calculateNumberOfLines());
				Integer findings = metricsIndex.getValue(path, FindingsCountMetricUtils.METRIC_PARTITION);
				setValue(entry, "Findings", findings == null ? 0.0 : findings.doubleValue());
				for (int j = 0; j < partitionMetrics.size(); j++) {
					Serializable value = metricsIndex.getValue(path, partitionMetrics.getFirst(j));
					setValue(entry, partitionMetrics.getSecond(j),
							value instanceof Number ? ((Number) value).doubleValue() : 0.0);
				}
				storeEntry(path, entry);
				addChangedChild(path, new Pair<>(entry.getValues(),
						Digester.createMD5Digest(elements.get(i).getText())));
			}
		}
		while (!changedChildren.isEmpty()) {
			Map.Entry<String, Map<String, Pair<Object[], String>>> directory = changedChildren.pollFirstEntry();
			updateDirectory(directory.getKey(), directory.getValue());
		}
		return null;
	}

	/** Adds the metrics computed here to the stored schema where it lacks them. */
	private void updateSchema() throws StorageException {
		schema = metricSchemaIndex.getPublicSchema();
		int size = schema.size();
		List<Pair<String, String>> metrics = new ArrayList<>(METRICS);
		partitionMetrics.forEach((partition, name) -> metrics.add(new Pair<>(name, "Sum of the metric " + partition)));
		for (Pair<String, String> metric : metrics) {
			if (schema.getValuePosition(metric.getFirst()) < 0) {
				schema.addEntry(new MetricDirectorySchemaEntry(metric.getFirst(), metric.getSecond(),
						MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
						EnumSet.of(EMetricProperty.SIZE_METRIC)));
			}
		}
		if (schema.size() > size) {
			metricSchemaIndex.setPublicSchema(schema);
		}
	}

	/** Sets the value of the metric with the given name. */
	private void setValue(MetricDirectoryEntry entry, String metricName, double value) {
		entry.setValue(schema.getValuePosition(metricName), value);
	}

	/** Stores the entry of the path, and its values at the commit in the trend. */
	private void storeEntry(String path, MetricDirectoryEntry entry) throws StorageException {
		metricDirectoryIndex.setValue(path, entry);
		metricTrendIndex.setValue(path, commit, entry.getValues());
	}

	/** Records the values and hash of the changed (or, for {@code null}, removed) element for its directory. */
	private void addChangedChild(String path, Pair<Object[], String> valuesAndHash) {
		changedChildren.computeIfAbsent(UniformPathUtils.getParentPath(path), key -> new LinkedHashMap<>())
				.put(UniformPathUtils.getElementName(path), valuesAndHash);
	}

	/**
	 * Applies the changed children to the directory and sums its metrics over its children. A directory without
	 * children is removed (the root stays); the change is passed on to the parent directory.
	 */
	private void updateDirectory(String path, Map<String, Pair<Object[], String>> children) throws StorageException {
		ContainerInfo container = containerIndex.getValue(path);
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(path);
		if (container == null || entry == null) {
			container = new ContainerInfo(path);
			entry = new MetricDirectoryEntry(path, schema);
		}
		for (Map.Entry<String, Pair<Object[], String>> child : children.entrySet()) {
			if (child.getValue() == null) {
				container.deleteChild(child.getKey());
				entry.removeChild(child.getKey());
			} else {
				container.insertOrUpdateChildElementWithHash(child.getKey(), child.getValue().getSecond());
				entry.setChildMetrics(child.getKey(), child.getValue().getFirst());
			}
		}
		if (container.isEmpty() && !path.isEmpty()) {
			containerIndex.removeValue(path);
			metricDirectoryIndex.removeValue(path);
			addChangedChild(path, null);
			return;
		}
		entry.setValues(sumChildValues(entry));
		container.setDeepestRelativePathWithMoreThanOneChild(getDeepestPathWithMoreThanOneChild(container));
		containerIndex.setValue(path, container);
		storeEntry(path, entry);
		if (!path.isEmpty()) {
			addChangedChild(path, new Pair<>(entry.getValues(), ContainerInfo.CONTAINER_HASH_PREFIX + hash(container)));
		}
	}

	/** Returns the hash of the container: of its children's names and hashes. */
	private static String hash(ContainerInfo container) {
		return Digester.createMD5Digest(String.join(",",
				CollectionUtils.map(container.getChildren(), child -> child + "=" + container.getHash(child))));
	}

	/** Returns the sums of the children's numeric values (the default values for other metrics). */
	private Object[] sumChildValues(MetricDirectoryEntry entry) {
		Object[] values = new MetricDirectoryEntry(entry.getUniformPath(), schema).getValues();
		for (Object[] childValues : entry.getChildMetricsMap().values()) {
			for (int i = 0; i < Math.min(values.length, childValues.length); i++) {
				if (values[i] instanceof Number && childValues[i] instanceof Number) {
					values[i] = ((Number) values[i]).doubleValue() + ((Number) childValues[i]).doubleValue();
				}
			}
		}
		return values;
	}

	/** Returns the path reached from the container by following single child directories (empty if none). */
	private String getDeepestPathWithMoreThanOneChild(ContainerInfo container) throws StorageException {
		if (container.getChildren().size() != 1) {
			return "";
		}
		String child = container.getChildren().iterator().next();
		if (!container.childIsAContainer(child)) {
			return "";
		}
		String parent = container.getUniformPath();
		ContainerInfo childContainer = containerIndex
				.getValue(parent.isEmpty() ? child : UniformPathUtils.concatenate(parent, child));
		if (childContainer == null || childContainer.getDeepestRelativePathWithMoreThanOneChild().isEmpty()) {
			return child;
		}
		return child + UniformPathUtils.SEPARATOR + childContainer.getDeepestRelativePathWithMoreThanOneChild();
	}

	/** Returns the number of segments of the path (0 for the root). */
	private static int getDepth(String path) {
		if (path.isEmpty()) {
			return 0;
		}
		return path.split(UniformPathUtils.SEPARATOR).length;
	}
}
