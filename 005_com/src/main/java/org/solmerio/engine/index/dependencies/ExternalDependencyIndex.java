/*
 * Stores ExternalDependencyInfo objects, each serialized under a key built from a partition and a
 * uniform path, in a branched, compressed store. Writes and removals work on one partition at a
 * time. Reads come either from one partition, returned in the order of the given paths, or from
 * all partitions, grouped by uniform path.
 */
package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps uniform paths within partitions to externally uploaded dependency
 * infos.
 */
@Index(name = ExternalDependencyIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ExternalDependencyIndex extends PartitionedIndexBase implements
		IProjectIndex {
	/** Name of index */
	public static final String INDEX_NAME = "external-dependencies";

	/** Constructor. */
	public ExternalDependencyIndex(IStore store) {
		super(store);
	}

	/** Sets the dependency infos of files to a (new) partition. */
	public void setDependencyInfos(String partition,
			PairList<String, ExternalDependencyInfo> newDependencyInfos)
			throws StorageException {
		// The partition is registered before its keys are written, so getPartitions includes it in
		// later cross-partition reads.
		addPartition(partition);
		PairList<String, byte[]> keysValues = new PairList<>();

		for (int i = 0; i < newDependencyInfos.size(); i++) {
			String key = makeKey(partition, newDependencyInfos.getFirst(i));
			// Each info is cast to Serializable and serialized on its own; the pairs are then
			// written in a single batch call.
			byte[] value = StorageUtils.serialize((Serializable) newDependencyInfos
					.getSecond(i));
			keysValues.add(key, value);
		}

		store.putWithStrings(keysValues);
	}

	/** Returns the dependency infos for the passed paths in the partition. */
	public List<ExternalDependencyInfo> getDependencyInfoForFiles(
			String partition, List<String> uniformPaths)
			throws StorageException {

		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}

		// Null values are kept, so the result stays aligned with uniformPaths, one entry per path.
		return deserializeDependencyInfos(store.getWithStrings(keys), true);
	}

	/**
	 * Returns ALL (!) dependency infos of all partitions for the passed paths.
	 */
	public ListMap<String, ExternalDependencyInfo> getAllDependenciesForFiles(
			List<String> uniformPaths) throws StorageException {

		// Builds the cross product of partitions and paths; for example, 2 partitions and 3 paths
		// give 6 keys, in partition-major order.
		List<String> keys = new ArrayList<>();
		for (String partition : getPartitions()) {
			for (String uniformPath : uniformPaths) {
				keys.add(makeKey(partition, uniformPath));
			}
		}

		List<ExternalDependencyInfo> dependencyInfos = deserializeDependencyInfos(
				store.getWithStrings(keys), true);

		ListMap<String, ExternalDependencyInfo> result = new ListMap<>();
		for (int i = 0; i < keys.size(); i++) {
			ExternalDependencyInfo dependencyInfo = dependencyInfos.get(i);
			if (dependencyInfo != null) {
				// splitKey recovers the uniform path, so infos for the same path from different
				// partitions end up in one list.
				String uniformPath = splitKey(keys.get(i)).getSecond();
				result.add(uniformPath, dependencyInfo);
			}
		}

		return result;
	}

	/** Deserializes external dependency infos. */
	private static List<ExternalDependencyInfo> deserializeDependencyInfos(
			List<byte[]> values, boolean keepNullValues)
			throws StorageException {
		List<ExternalDependencyInfo> dependencyInfos = new ArrayList<>();
		for (byte[] value : values) {
			// With keepNullValues false the output no longer lines up with the input keys; both
			// callers here pass true.
			if (!keepNullValues && value == null) {
				continue;
			}
			dependencyInfos
					.add((ExternalDependencyInfo) StorageUtils
							.deserialize(value));
		}
		return dependencyInfos;
	}

	/** Removes dependency infos for given paths in partition. */
	public void removeDependencyInfos(String partition,
			Collection<String> uniformPaths) throws StorageException {
		// Only keys in the given partition are removed; entries for the same paths in other
		// partitions stay.
		store.removeWithStrings(makeKeys(partition, new ArrayList<>(
				uniformPaths)));
	}
}
