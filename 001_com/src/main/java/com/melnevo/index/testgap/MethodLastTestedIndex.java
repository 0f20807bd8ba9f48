package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores for each method (identified by partition, uniform-path and region),
 * the timestamp it was last tested.
 * <p>
 * The keys are prefix-based as follows:
 * 
 * <pre>
 * PARTITION - UNIFORM PATH - REGION
 * </pre>
 * 
 * This allows to filter for entire partitions or entire uniform paths within
 * partitions easily.
 * <p>
 * The key components are stored as compact as possible to enable fast loading -
 * which is crucial for Test Gap generation (a single Test Gap generation has to
 * load hundred thousand entries):
 * <ul>
 * <li>Partition: Stored as index in the string pool
 * <li>Uniform Path: Stored as index in the string pool
 * <li>Region: 4 bytes for start offset, 4 bytes for end offset
 * </ul>
 * <p>
 * If the method was tested during the current revision we store the
 * <b>{@value #LATEST}</b> constant. This way, the index does not have to be
 * updated each time methods are tested, but only when the first method is tested
 * in a newer revision.
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS })
public class MethodLastTestedIndex extends IndexBase implements IProjectIndex {

	/** Special key constant marking methods as tested with latest commit. */
	/* package */ static final long LATEST = -42;

	/** Index name. */
	public static final String INDEX_NAME = "tga-last-tested";

	/** Storage key for the list of partitions. */
	private static final String PARTITION_KEY = "__PARTITIONS__";

	/** Storage key for the list of uniform paths in the index. */
	private static final String UNIFORM_PATHS_IN_INDEX_SET_KEY = "__UNIFORM_PATHS__";

	/**
	 * A cache for {@link #getPartitions()}, so we don't have to access the store for a value that will rarely change.
	 */
	private final Set<String> cachedPartitions = Collections.synchronizedSet(new HashSet<>());

	/** Constructor. */
	public MethodLastTestedIndex(IStore store) {
		super(store);
	}

	/** Stores the given set of uniform paths as one value. */
	private void storeUniformPaths(TreeSet<String> uniformPathsInStore) throws StorageException {
		// The whole set is one serialized value, so every update rewrites all paths. Callers load
		// and store it inside the store lock so that concurrent updates are not lost.
		store.putWithString(UNIFORM_PATHS_IN_INDEX_SET_KEY, StorageUtils.serialize(uniformPathsInStore));
	}

	/** Loads all uniform paths in the index. */
	private TreeSet<String> loadUniformPathsInIndex() throws StorageException {
		// A sorted set; getMatchingPathsFromStringPool relies on this order to stop after the last
		// prefix match.
		@SuppressWarnings("unchecked")
		TreeSet<String> uniformPathsInIndex = (TreeSet<String>) StorageUtils
				.deserialize(store.getWithString(UNIFORM_PATHS_IN_INDEX_SET_KEY));
		// No stored value yet yields an empty set instead of null.
		if (uniformPathsInIndex == null) {
			return new TreeSet<>();
		}
		return uniformPathsInIndex;
	}

	/** Returns whether the given key is one of the internal bookkeeping keys. */
	protected static boolean isHiddenKey(String key) {
		return key.equals(PARTITION_KEY) || key.equals(UNIFORM_PATHS_IN_INDEX_SET_KEY);
	}

	/** Returns the partitions stored in the index. */
	public List<String> getPartitions() throws StorageException {
		return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(PARTITION_KEY)));
	}

	/** Adds the partitions to the store (if they are not already present) */
	private void addPartitions(Collection<String> partitions) throws StorageException {
		// Lock-free fast path. The cache only grows and holds only partitions already present in
		// the store.
		if (cachedPartitions.containsAll(partitions)) {
			return;
		}

		// The lock makes read-merge-write atomic, so concurrent writers cannot drop each other's
		// partitions.
		Lock lock = store.obtainLock("partitions");
		lock.lock();
		try {
			Set<String> mergedPartitions = new HashSet<>(getPartitions());
			// Writes only if at least one partition is new, and stores the list sorted.
			if (mergedPartitions.addAll(partitions)) {
				store.putWithString(PARTITION_KEY,
						StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(mergedPartitions))));
			}
			// Caches every stored partition, not only the requested ones.
			cachedPartitions.addAll(mergedPartitions);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Remove all entries for the given paths in all partitions from this index.
	 */
	public void removeByUniformPath(List<String> uniformPaths) throws StorageException {
		if (uniformPaths.isEmpty()) {
			return;
		}
		// Duplicate paths collapse, so each prefix is removed once.
		Set<String> deletedUniformPaths = new HashSet<>(uniformPaths);
		List<String> partitions = getPartitions();
		List<byte[]> keyPrefixes = new ArrayList<>();
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		for (String uniformPath : deletedUniformPaths) {
			for (String partition : partitions) {
				// The 8-byte prefix of partition and path pool indexes covers every region of that
				// path in that partition.
				keyPrefixes.add(createKeyPrefix(stringPool, partition, uniformPath));
			}
		}

		// Prefix removal and prefix scans need range queries enabled on the store.
		store.setAllowRangeQueries(true);
		for (byte[] keyPrefix : keyPrefixes) {
			store.removeByPrefix(keyPrefix);
		}

		store.performWithLock(() -> {
			TreeSet<String> uniformPathsInStore = loadUniformPathsInIndex();
			// Removes the paths from the bookkeeping set under the lock, after their entries are
			// gone.
			uniformPaths.forEach(uniformPathsInStore::remove);
			storeUniformPaths(uniformPathsInStore);
		});
	}

	/**
	 * Creates the partial store key for the given partition and uniform path (this
	 * maps to all entries for all regions).
	 */
	private static byte[] createKeyPrefix(StorageStringAbbreviator stringPool, String partition, String uniformPath)
			throws StorageException {
		// Two 4-byte pool indexes, equal to the first 8 bytes of every key built by createKey.
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(stringPool.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(uniformPath)));
	}

	/** Returns the test timestamps for the given method key. */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKey(MethodLocation key,
			Map<String, Long> latestTimestampByPartition) throws StorageException {

		if (key == null) {
			return CollectionUtils.emptyList();
		}

		return getTimestampsForMethodKeys(Collections.singleton(key), latestTimestampByPartition);
	}

	/** Converts the given list into the respective {@link AssociatedMethodTimestamp} instances. */
	private static List<AssociatedMethodTimestamp> getAssociatedTimestamps(
			PairList<AccessKey, Long> pathsAndTimestamps, Map<String, Long> latestTimestampByPartition)
			throws StorageException {
		List<AssociatedMethodTimestamp> associatedTestInfos = new ArrayList<>();
		for (int i = 0; i < pathsAndTimestamps.size(); i++) {
			AccessKey key = pathsAndTimestamps.getFirst(i);
			Long lastTestTimestamp = pathsAndTimestamps.getSecond(i);
			// Null means the store has no entry for this method in this partition.
			if (lastTestTimestamp == null) {
				// If no mapping exists we ignore the method, no test happened in this partition so far
				continue;
			}
			// Unboxes the Long. LATEST stands for the newest timestamp of the entry's partition,
			// which the caller supplies.
			if (lastTestTimestamp == LATEST) {
				// If the index marks the method as LATEST, we resolve this to the latest timestamp of the partition
				lastTestTimestamp = latestTimestampByPartition.get(key.partition);
			}
			// Reached when a LATEST entry's partition is missing from latestTimestampByPartition.
			if (lastTestTimestamp == null) {
				throw new StorageException(
						"No latest timestamp provided for partition " + key.partition + ", which was requested!");
			}
			AssociatedMethodTimestamp associatedTestInfo = new AssociatedMethodTimestamp(key.partition, key.uniformPath,
					key.region.getStart(), key.region.getEnd(), lastTestTimestamp);
			associatedTestInfos.add(associatedTestInfo);
		}
		return associatedTestInfos;
	}

	/**
	 * Stores the last tested timestamps.
	 * 
	 * @param currentTimestamp
	 *            the current timestamp we want to write. Used to correctly resolve
	 *            the {@link #LATEST} constant. {@link #LATEST} was previously set
	 *            for exactly this timestamp, because the method was tested during
	 *            the last run.
	 */
	public void setLastTestedTimestamps(PairList<AccessKey, Long> keysAndTimestamps,
			long currentTimestamp) throws StorageException {
		// Partitions are registered before entries are written, so getPartitions lists every
		// partition that has entries.
		addPartitions(CollectionUtils.mapDistinct(keysAndTimestamps.extractFirstList(), key -> key.partition));
		StorageStringAbbreviator stringPool = store.getAbbreviator();

		// A timestamp equal to currentTimestamp is stored as LATEST, e.g. 1000 with current 1000
		// becomes -42. All others are stored as 8-byte longs.
		store.put(keysAndTimestamps.mapWithException(key -> key.makeStorageKey(stringPool), timestamp -> {
			return ByteArrayUtils.longToByteArray(replaceCurrentTimestamp(timestamp, currentTimestamp));
		}));

		store.performWithLock(() -> {
			TreeSet<String> uniformPathsInStore = loadUniformPathsInIndex();
			// Records every written path, so prefix lookups through loadUniformPathsInIndex can
			// find it.
			keysAndTimestamps.extractFirstList().forEach(key -> uniformPathsInStore.add(key.uniformPath));
			storeUniformPaths(uniformPathsInStore);
		});
	}

	/**
	 * Replaces {@code currentTimestamp} with {@link #LATEST} and passes all other
	 * timestamps unchanged. This allows the calling code to pass current
	 * timestamps without checking first if they are relevant.
	 */
	private static long replaceCurrentTimestamp(long timestamp, long currentTimestamp) {
		if (timestamp == currentTimestamp) {
			return LATEST;
		}
		return timestamp;
	}

	/**
	 * Returns the raw last tested timestamp for a certain method in a certain
	 * partition. The raw timestamp may be the magic value {@link #LATEST},
	 * indicating that the method was tested during the last run.
	 */
	@SuppressWarnings("nullness")
	Long getRawLastTestedTimestampForTesting(String partition, String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		// Returns the stored value unresolved, so LATEST comes back as -42.
		byte[] bytes = store.get(createKey(store.getAbbreviator(), partition, uniformPath, region));
		if (bytes == null) {
			return null;
		}
		return ByteArrayUtils.byteArrayToLong(bytes);
	}

	/**
	 * Returns the test infos for the given path in the given partitions.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath, Map<String, Long> latestTimestampByPartition) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		List<byte[]> keys = CollectionUtils.mapWithException(partitions,
				partition -> createKeyPrefix(stringPool, partition, uniformPath));
		return getAssociatedTimestamps(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/**
	 * Returns the tests of the methods in the given paths that happened in one of the given partitions at the given
	 * timestamp. Entries marked as tested with the latest update of their partition are resolved with the given last
	 * updates of the partitions.
	 */
	public List<AssociatedMethodTestInfo> getMethodsTestedLatest(List<String> partitions, List<String> uniformPaths,
			Map<String, CommitDescriptor> partitionToLastUpdate, long timestamp) throws StorageException {
		Map<String, Long> latestTimestampByPartition = new HashMap<>();
		partitionToLastUpdate.forEach((partition, commit) -> latestTimestampByPartition.put(partition, commit.getTimestamp()));
		List<AssociatedMethodTestInfo> result = new ArrayList<>();
		for (AssociatedMethodTimestamp testInfo : getTestInfosForPartitionsAndExactPaths(partitions, uniformPaths,
				latestTimestampByPartition)) {
			if (testInfo.getTimestamp() == timestamp) {
				result.add(new AssociatedMethodTestInfo(
						new MethodLocation(testInfo.getUniformPath(), testInfo.getAssociatedRegion()),
						testInfo.getPartition(), timestamp));
			}
		}
		return result;
	}

	/**
	 * Returns all entries where the key starts with one of the given prefixes.
	 */
	private PairList<AccessKey, Long> getEntriesStartingWith(List<byte[]> prefixes) throws StorageException {
		store.setAllowRangeQueries(true);
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		PairList<AccessKey, Long> result = new PairList<>();
		for (byte[] prefix : prefixes) {
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(prefix);
			result.addAll(entries.mapWithException(key -> AccessKey.fromStorageKey(stringPool, key),
					(value) -> ByteArrayUtils.byteArrayToLong(value)));
		}
		return result;
	}

	/**
	 * Returns the test infos for the given set of paths in the given partitions.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
			List<String> uniformPaths, Map<String, Long> latestTimestampByPartition) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		// One prefix scan per path and partition pair, e.g. 3 paths in 2 partitions give 6 scans.
		List<byte[]> keys = new ArrayList<>(partitions.size() * uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			for (String partition : partitions) {
				keys.add(createKeyPrefix(stringPool, partition, uniformPath));
			}
		}
		return getAssociatedTimestamps(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/**
	 * Returns the test infos for the given path in the given partitions.
	 * 
	 * @param uniformPathPrefix
	 *            the prefix to use. Both paths ending with a slash, indicating a
	 *            complete package, or without slash to simply match a prefix in the
	 *            usual string matching sense are legal.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathPrefix(List<String> partitions,
			String uniformPathPrefix, Map<String, Long> latestTimestampByPartition) throws StorageException {
		// first, we find all complete *distinct* uniform paths affected by the prefix
		List<String> matchingPaths = getMatchingPathsFromStringPool(uniformPathPrefix);

		// afterwards, we can then simply get the exact matches for these.
		return getTestInfosForPartitionsAndExactPaths(partitions, matchingPaths, latestTimestampByPartition);
	}

	/** Returns all paths from the string pool that match the given prefix. */
	private @NonNull List<String> getMatchingPathsFromStringPool(String uniformPathPrefix) throws StorageException {
		// The sorted set keeps all matches contiguous, so the loop stops at the first non-match
		// after a match. An empty prefix matches every path.
		boolean hadMatch = false;
		List<String> matchingPaths = new ArrayList<>();
		for (String stringPoolString : loadUniformPathsInIndex()) {
			if (stringPoolString.startsWith(uniformPathPrefix)) {
				matchingPaths.add(stringPoolString);
				hadMatch = true;
			} else {
				if (hadMatch) {
					break;
				}
			}
		}
		return matchingPaths;
	}

	/**
	 * Returns the timestamps for the given method locations in all partitions.
	 */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKeys(Collection<MethodLocation> methodKeys,
			Map<String, Long> latestTimestampByPartition) throws StorageException {
		// Looks in every partition the index has stored.
		return getTimestampsForMethodKeys(methodKeys, latestTimestampByPartition, getPartitions());
	}

	/**
	 * Returns the timestamps for the given method locations in the given
	 * partitions.
	 */
	private List<AssociatedMethodTimestamp> getTimestampsForMethodKeys(Collection<MethodLocation> methodKeys,
			Map<String, Long> latestTimestampByPartition, List<String> partitions) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();

		List<byte[]> associatedKeys = new ArrayList<>();
		for (String partition : partitions) {
			// Keys are ordered partition-major. The batch result is read back by the same
			// position, so the two lists must stay aligned.
			for (MethodLocation location : methodKeys) {
				associatedKeys.add(
						createKey(stringPool, partition, location.getUniformPath(), location.getRegion()));
			}
		}

		List<byte[]> values = store.get(associatedKeys);
		PairList<AccessKey, Long> result = new PairList<>();
		for (int i = 0; i < associatedKeys.size(); i++) {
			Long value = null;
			// A missing key gives a null value, which getAssociatedTimestamps skips.
			if (values.get(i) != null) {
				value = ByteArrayUtils.byteArrayToLong(values.get(i));
			}
			// Decodes the key just built to recover the partition, path and region for the result.
			AccessKey accessKey = AccessKey.fromStorageKey(stringPool, associatedKeys.get(i));
			result.add(accessKey, value);
		}
		return getAssociatedTimestamps(result, latestTimestampByPartition);
	}

	/**
	 * Similar to {@link #getTimestampsForMethodKeys(Collection, Map)} but also accepts methods for other partitions.
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathsAndRegions(List<String> partitions,
			Set<MethodLocation> methodLocations, Map<String, Long> latestTimestampByPartition) throws StorageException {
		return getTimestampsForMethodKeys(methodLocations, latestTimestampByPartition, partitions);
	}

	/** Creates the store key for the given partition, path and region. */
	private static byte@NonNull [] createKey(StorageStringAbbreviator stringPool, String partition, String uniformPath,
			OffsetBasedRegion region) throws StorageException {
		// A 16-byte key: partition index, path index, region start and region end, 4 bytes each.
		// This ordering allows prefix scans by partition, or by partition and path.
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(stringPool.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(uniformPath)),
				ByteArrayUtils.intToByteArray(region.getStart()), ByteArrayUtils.intToByteArray(region.getEnd()));
	}

	/**
	 * Key to access entries in the store. Is equal based on the exact values.
	 */
	@SuppressWarnings("javadoc")
	public static class AccessKey {

		/** see class comment */
		private final String partition;

		/** see class comment */
		private final String uniformPath;

		/** see class comment */
		private final OffsetBasedRegion region;

		/** Constructor. */
		public AccessKey(String partition, String uniformPath, OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		/** Creates the byte-key for storage. */
		private byte[] makeStorageKey(StorageStringAbbreviator stringPool) throws StorageException {
			return createKey(stringPool, partition, uniformPath, region);
		}

		/** reads the key object back from its storage byte array. */
		private static AccessKey fromStorageKey(StorageStringAbbreviator stringPool, byte[] key)
				throws StorageException {
			// Offsets 0, 4, 8 and 12 mirror the layout written by createKey.
			String partition = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, 0));
			String uniformPath = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, 4));
			OffsetBasedRegion region = new OffsetBasedRegion(ByteArrayUtils.getIntFromByteArray(key, 8),
					ByteArrayUtils.getIntFromByteArray(key, 12));
			return new AccessKey(partition, uniformPath, region);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "AccessKey{" + "partition='" + partition + '\'' + ", uniformPath='" + uniformPath + '\''
					+ ", region=" + region + '}';
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(partition, uniformPath, region);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AccessKey) {
				AccessKey other = (AccessKey) obj;
				return Objects.equals(partition, other.partition) && Objects.equals(uniformPath, other.uniformPath)
						&& Objects.equals(region, other.region);
			}
			return false;
		}
	}
}
