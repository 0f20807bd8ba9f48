package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for indexes whose keys consist of a partition (e.g. of external uploads) and a
 * uniform path, separated by {@link #PARTITION_SEPARATOR}. The known partitions are kept in a
 * dedicated entry.
 */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates the partition from the uniform path in keys. */
	public static final String PARTITION_SEPARATOR = "#!#";

	/** Pattern matching {@link #PARTITION_SEPARATOR}, e.g. for splitting keys. */
	protected static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(PARTITION_SEPARATOR));

	/** Key of the entry holding the list of partitions. */
	private static final String PARTITIONS_KEY = "##partitions##";

	/** Suffix of the lock used when partitions are added. */
	private static final String PARTITIONS_LOCK = "partitions";

	/** Constructor. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key of the uniform path (as string) in the partition. */
	protected static String makeKey(String partition, String uniformPath) {
		return makePartitionKeyPrefix(partition) + uniformPath;
	}

	/** Returns the key of the uniform path in the partition. */
	protected static String makeKey(String partition, UniformPath uniformPath) {
		return makeKey(partition, uniformPath.toString());
	}

	/** Returns the key of the uniform path in the partition. */
	protected static String makeKeyForUniformPath(String partition, UniformPath uniformPath) {
		return makeKey(partition, uniformPath);
	}

	/** Returns the keys of the uniform paths (as strings) in the partition. */
	protected static List<String> makeKeys(String partition, List<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Returns the keys of the uniform paths in the partition. */
	protected static List<String> makeKeysForUniformPaths(String partition, List<UniformPath> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Returns the prefix of all keys of the partition. */
	protected static String makePartitionKeyPrefix(String partition) {
		return partition + PARTITION_SEPARATOR;
	}

	/** Splits a key into partition and uniform path (as string). */
	protected static Pair<String, String> splitKey(String key) {
		int separator = key.indexOf(PARTITION_SEPARATOR);
		if (separator < 0) {
			throw new IllegalArgumentException("Key without partition: " + key);
		}
		return new Pair<>(key.substring(0, separator), key.substring(separator + PARTITION_SEPARATOR.length()));
	}

	/** Splits a key into partition and uniform path. */
	protected static Pair<String, UniformPath> splitKeyAsUniformPath(String key) {
		Pair<String, String> split = splitKey(key);
		return new Pair<>(split.getFirst(), UniformPathCompatibilityUtil.convert(split.getSecond()));
	}

	/** Splits the keys and groups the uniform paths by partition. */
	public static ListMap<String, UniformPath> splitKeysAsUniformPaths(Set<String> keys) {
		ListMap<String, UniformPath> result = new ListMap<>();
		for (String key : keys) {
			Pair<String, UniformPath> split = splitKeyAsUniformPath(key);
			result.add(split.getFirst(), split.getSecond());
		}
		return result;
	}

	/**
	 * Splits each of the keys (e.g. of a delta of the store) into partition and uniform path, leaving out the entry
	 * of the known partitions.
	 */
	public static List<PartitionAndPath> getPartitionAndPaths(List<String> keys) {
		List<PartitionAndPath> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			if (!PARTITIONS_KEY.equals(key)) {
				result.add(new PartitionAndPath(splitKey(key)));
			}
		}
		return result;
	}

	/** Returns the uniform paths (as strings) contained in the keys. */
	public static List<String> getUniformPaths(List<String> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(splitKey(key).getSecond());
		}
		return result;
	}

	/** Returns the known partitions, sorted. */
	public List<String> getPartitions() throws StorageException {
		List<String> partitions = StorageUtils.deserializeStringList(store.getWithString(PARTITIONS_KEY));
		if (partitions == null) {
			return Collections.emptyList();
		}
		return partitions;
	}

	/** Adds the partition to the known partitions. */
	protected void addPartition(String partition) throws StorageException {
		addPartitions(Collections.singleton(partition));
	}

	/** Adds the partitions to the known partitions. */
	protected void addPartitions(Collection<String> partitions) throws StorageException {
		if (getPartitions().containsAll(partitions)) {
			return;
		}
		Lock lock = store.obtainLock(PARTITIONS_LOCK);
		lock.lock();
		try {
			TreeSet<String> merged = new TreeSet<>(getPartitions());
			if (merged.addAll(partitions)) {
				store.putWithString(PARTITIONS_KEY, StorageUtils.serialize(new ArrayList<>(merged)));
			}
		} finally {
			lock.unlock();
		}
	}
}
