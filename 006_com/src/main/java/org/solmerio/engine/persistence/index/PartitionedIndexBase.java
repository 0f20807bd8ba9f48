package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for indices with additional partitioning support. However, there
 * may be many infos per partition.
 */
public class PartitionedIndexBase<T extends Serializable> extends PartitionIndexBase {
	/**
	 * Constructor
	 */
	public PartitionedIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Sets a list of values. The values are associated to the given files in their
	 * uniform path representations.
	 */
	protected void setValuesForUniformPaths(String partition, PairList<UniformPath, T> uniformPathsAndValues)
			throws StorageException {
		// Paths are converted to their string form and the work is delegated, so both variants
		// write the same keys.
		setValues(partition, UniformPathCompatibilityUtil.convertPairList(uniformPathsAndValues));
	}

	/**
	 * Sets a list of values. The values are associated to the given files in their
	 * string-based path representations (starting with SOURCE: or STORAGE:).
	 */
	protected void setValues(String partition, PairList<String, T> uniformPathsAndValues) throws StorageException {
		// The partition is registered before any value is written, even when the list is empty.
		addPartition(partition);

		PairList<String, byte[]> keysValues = new PairList<>();

		// Everything is serialized first and then written in one batched put.
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			String key = makeKey(partition, uniformPathsAndValues.getFirst(i));
			byte[] value = StorageUtils.serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}

		store.putWithStrings(keysValues);
	}

	/**
	 * Sets the values for a list of files. The values are given as a map where the
	 * key is the partition, the value is a map containing the values identified by
	 * uniform paths.
	 * 
	 * @param uniformPathsAndValuesWithPartition
	 *            A map of partitions to map of uniform paths to values
	 * @throws StorageException
	 *             if storing of the values fails
	 */
	protected void setValues(Map<String, Map<String, T>> uniformPathsAndValuesWithPartition) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();

		Set<String> partitions = new HashSet<>();

		for (Map.Entry<String, Map<String, T>> uniformPathsAndValuesPerPartition : uniformPathsAndValuesWithPartition
				.entrySet()) {
			String partition = uniformPathsAndValuesPerPartition.getKey();
			Map<String, T> uniformPathsAndValues = uniformPathsAndValuesPerPartition.getValue();

			for (Map.Entry<String, T> uniformPathAndValue : uniformPathsAndValues.entrySet()) {
				String key = makeKey(partition, uniformPathAndValue.getKey());
				byte[] value = StorageUtils.serialize(uniformPathAndValue.getValue());
				keysValues.add(key, value);
			}

			// A partition is recorded even if its inner map is empty, so it still gets registered.
			partitions.add(partition);
		}

		// Partitions are registered before the batched write, as in the single-partition variant.
		addPartitions(partitions);
		store.putWithStrings(keysValues);
	}

	/**
	 * Returns the value associated with the uniform path represented by the given
	 * string (starting with SOURCE: or STORAGE:) or null if no value is associated.
	 */
	protected T getValue(String partition, String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/**
	 * Returns the value associated with the given uniform path or null if no value
	 * is associated.
	 */
	protected T getValue(String partition, UniformPath uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/**
	 * Returns the values associated with the paths represented by the given list
	 * of strings (starting with SOURCE: or STORAGE:).
	 */
	protected List<T> getValues(String partition, List<String> uniformPaths) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeys(partition, uniformPaths)));
	}

	/**
	 * Returns the value associated with the given {@link UniformPath} or null if
	 * no value is associated.
	 */
	protected T getValueForUniformPath(String partition, UniformPath uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKeyForUniformPath(partition, uniformPath)));
	}

	/**
	 * Returns the values for the list of given {@link UniformPath} objects.
	 */
	protected List<T> getValuesForUniformPaths(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeysForUniformPaths(partition, uniformPaths)));
	}

	/**
	 * Returns the value associated with the given {@link UniformPath} in any of the
	 * provided partitions.
	 * 
	 * @return a map of partition -> {@link UniformPath} -> values
	 */
	protected Map<String, Map<String, T>> getValuesForUniformPaths(List<String> partitions,
			List<UniformPath> uniformPaths) throws StorageException {
		// Paths are passed as strings, so the inner maps of the result are keyed by
		// UniformPath.toString().
		return getValues(partitions, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/**
	 * Returns a map with partition keys and second maps, containing the
	 * respectively corresponding values for the given uniform paths.
	 */
	protected Map<String, Map<String, T>> getValues(List<String> partitions, List<String> uniformPaths)
			throws StorageException {
		// Keys are built partition-major. For partitions [a,b] and paths [x,y,z] the order is a/x,
		// a/y, a/z, b/x, b/y, b/z, six keys in all.
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				keys.add(makeKey(partition, uniformPath));
			}
		}

		// this should be ordered in the same way as the keys.
		List<byte[]> rawData = store.getWithStrings(keys);
		// One entry is required per key, for example 2 partitions × 3 paths = 6. The loop below
		// relies on a value that does not exist still taking its slot.
		CCSMAssert.isTrue(rawData.size() == partitions.size() * uniformPaths.size(),
				"Expected same number for values returned from store");

		Map<String, Map<String, T>> partitionsToPathAndValues = new HashMap<>();

		// i follows the key order, so pair (p, u) is at pIndex * paths + uIndex. For example, b/y
		// is 1 * 3 + 1 = 4.
		int i = 0;
		for (String partition : partitions) {
			// A repeated partition reuses its map, and its later values overwrite the earlier
			// ones. The same happens for a repeated path.
			if (!partitionsToPathAndValues.containsKey(partition)) {
				partitionsToPathAndValues.put(partition, new HashMap<>());
			}
			for (String uniformPath : uniformPaths) {
				T value = StorageUtils.deserialize(rawData.get(i));
				partitionsToPathAndValues.get(partition).put(uniformPath, value);
				i++;
			}
		}

		return partitionsToPathAndValues;
	}

	/**
	 * Returns the values associated with the given {@link UniformPath} for each of
	 * the given partitions.
	 */
	protected List<T> getValues(List<String> partitions, UniformPath uniformPath) throws StorageException {
		// One key per partition for the same path, so the results follow the order of partitions.
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			keys.add(makeKey(partition, uniformPath));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/**
	 * Returns the value associated with the given pairs of partitions and
	 * {@link UniformPath}s
	 */
	protected List<T> getValues(List<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (PartitionAndPath partition : partitionAndPaths) {
			keys.add(makeKey(partition.getPartition(), partition.getUniformPath()));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/**
	 * Returns values for all files for the given partition.
	 */
	protected Map<UniformPath, T> getValuesByUniformPath(String partition) throws StorageException {
		Map<UniformPath, T> result = new HashMap<>();
		// This loads every entry under the partition prefix into memory.
		for (Pair<byte[], byte[]> keyAndValue : store.getEntriesStartingWith(makePartitionKeyPrefix(partition))) {
			String keyAsString = StringUtils.bytesToString(keyAndValue.getFirst());
			// This only works for keys built by makeKey, because the path is recovered by
			// splitting the key.
			UniformPath uniformPath = splitKeyAsUniformPath(keyAsString).getSecond();
			result.put(uniformPath, StorageUtils.deserialize(keyAndValue.getSecond()));
		}
		return result;
	}

	/**
	 * Sets the given value for the uniform path. The value is applied to the given
	 * partition.
	 */
	public void setValue(String partition, String uniformPath, T value) throws StorageException {
		// The partition is registered before the write, as in the batch setters.
		addPartition(partition);
		store.putWithString(makeKey(partition, uniformPath), StorageUtils.serialize(value));
	}

	/**
	 * Removes the values for the given uniform paths from the given partition
	 */
	protected void removeValues(String partition, List<String> uniformPaths) throws StorageException {
		// The partition stays registered even if this removes its last value.
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/**
	 * Removes the values for the given list of uniform paths for all partitions.
	 */
	public void removeInfosForFilesForAllPartitions(List<String> uniformPaths) throws StorageException {
		List<String> deletionKeys = new ArrayList<>();
		// Only partitions returned by getPartitions are covered, and all keys are removed in one
		// batch. The partition registrations are kept.
		for (String partition : getPartitions()) {
			deletionKeys.addAll(makeKeys(partition, uniformPaths));
		}

		store.removeWithStrings(deletionKeys);
	}

}
