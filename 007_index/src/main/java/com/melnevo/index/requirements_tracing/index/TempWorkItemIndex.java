package com.melnevo.index.requirements_tracing.index;

import com.google.common.annotations.VisibleForTesting;
import org.solmerio.engine.index.shared.MelnevoIssue;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Index for temporarily stored work item changes. */
@Index(name = TempWorkItemIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class TempWorkItemIndex extends ProjectIndexWithDynamicNameBase {

	public static final String INDEX_NAME = "temp-spec-items";

	private static final String LAST_CHANGE_TIMESTAMP_KEY = "###last-change-timestamp-key###";

	/** Constructor. */
	public TempWorkItemIndex(IStore store) {
		super(store);
	}

	/** Returns the index name for the given repository. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// For example, "repo1" gives "repo1-temp-spec-items".
		return repositoryIdentifier + "-" + TempWorkItemIndex.INDEX_NAME;
	}

	/** Stores the collected work item changes for the given commit. */
	public void storeChangesForCommit(CommitDescriptor commit, Collection<WorkItemChange> changes)
			throws StorageException {
		// The changes are copied into an ArrayList so that the stored value deserializes to a list
		// for getChangesForCommit.
		store.put(createCommitKey(commit), StorageUtils.serialize(new ArrayList<>(changes)));
	}

	/** Deletes the work item changes of the given {@link CommitDescriptor}. */
	public void removeChangesForCommit(CommitDescriptor commit) throws StorageException {
		store.remove(createCommitKey(commit));
	}

	private static byte[] createCommitKey(CommitDescriptor commit) {
		return commit.toBranchTimestampKeyWithSeparator();
	}

	/** Returns the stored {@link WorkItemChange} for the given commit. */
	public List<WorkItemChange> getChangesForCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(createCommitKey(commit));
		if (value == null) {
			// A commit without stored changes yields an empty list, never null.
			return Collections.emptyList();
		}
		return StorageUtils.deserialize(value);
	}

	/**
	 * Returns the keys of all commits for which this index contains work item changes, excluding the entries of
	 * {@link WorkItemChangeCache}s.
	 */
	public List<CommitDescriptor> getAllCommits() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys("", new KeyCollectingCallback(keys));
		byte[] lastChangeTimestampKeyBytes = StringUtils.stringToBytes(LAST_CHANGE_TIMESTAMP_KEY);
		return keys.stream()
				.filter(key -> !Arrays.equals(key, lastChangeTimestampKeyBytes))
				.map(CommitDescriptor::fromBranchTimestampKeyWithSeparator)
				.filter(commit -> !commit.getBranchName().startsWith(WorkItemChangeCacheFactory.CACHE_BRANCH_PREFIX))
				.toList();
	}

	/** Returns the {@link WorkItemChangeCacheFactory} for this index. */
	public WorkItemChangeCacheFactory getWorkItemChangeCacheFactory() {
		// Each call creates a new factory with a fresh UUID, so clearCaches only affects caches
		// from that same factory.
		return new WorkItemChangeCacheFactory();
	}

	/** Returns all work items of the given type from the commits before the given instant. */
	@VisibleForTesting
	public <T extends MelnevoIssue> Set<T> getAllItems(Class<T> itemType, Instant until) throws StorageException {
		// The bound is strict, so a commit exactly at until is excluded. Changes are applied in
		// the order getAllCommits returns them, and later ones overwrite earlier ones for the same
		// id.
		List<CommitDescriptor> allCommits = getAllCommits().stream()
				.filter(commit -> commit.getTimestamp() < until.toEpochMilli()).toList();
		Map<String, T> itemForId = new HashMap<>();
		for (CommitDescriptor commit : allCommits) {
			extractWorkItemChangeFromCommit(itemForId, itemType, commit);
		}
		return new HashSet<>(itemForId.values());
	}

	/** Applies the work item changes stored for the given commit to the given map. */
	private <T> void extractWorkItemChangeFromCommit(Map<String, T> itemForId, Class<T> itemType,
			CommitDescriptor commit) throws StorageException {
		List<WorkItemChange> changes = getChangesForCommit(commit);
		for (WorkItemChange change : changes) {
			handleWorkItemChange(itemForId, itemType, change);
		}
	}

	private static <T> void handleWorkItemChange(Map<String, T> itemForId, Class<T> itemType,
			WorkItemChange change) {
		switch (change.getChangeType()) {
		case UPDATE:
			MelnevoIssue updatedItem = change.getUpdatedItem();
			// Only an exact class match is kept, not subclasses. An update of another type leaves
			// an existing entry for the same id in place.
			if (itemType.equals(updatedItem.getClass())) {
				itemForId.put(change.getWorkItemId(), itemType.cast(updatedItem));
			}
			break;
		case DELETION:
			// A deletion removes the id whatever the requested type.
			itemForId.remove(change.getWorkItemId());
			break;
		default:
			// This is unreachable for the two current enum values and fails loudly if a new one is
			// added.
			throw new UnsupportedOperationException("Unexpected value: " + change.getChangeType());
		}
	}

	/** Returns timestamp of last change */
	public OptionalLong getLastChange() throws StorageException {
		byte[] value = store.getWithString(LAST_CHANGE_TIMESTAMP_KEY);
		if (value == null) {
			return OptionalLong.empty();
		} else {
			// This assumes the value was written by setLastChange as an encoded long.
			long millis = ByteArrayUtils.byteArrayToLong(value);
			return OptionalLong.of(millis);
		}
	}

	/** Sets timestamp of last change */
	public void setLastChange(Long lastChange) throws StorageException {
		// Passing null removes the entry, so getLastChange then returns empty.
		if (lastChange == null) {
			store.removeWithString(LAST_CHANGE_TIMESTAMP_KEY);
		} else {
			byte[] value = ByteArrayUtils.longToByteArray(lastChange);
			store.putWithString(LAST_CHANGE_TIMESTAMP_KEY, value);
		}
	}

	/** Represents a change to a work item. */
	public abstract static sealed class WorkItemChange implements Serializable
			permits WorkItemUpdate, WorkItemDeletion {

		/**
		 * Instances are Java-serialized into the store, so changing the field layout affects
		 * reading existing entries.
		 */
		private static final long serialVersionUID = 1L;

		/** Either {@link EType#UPDATE} or {@link EType#DELETION} */
		public enum EType {
			UPDATE, DELETION
		}

		private final EType changeType;

		/** Constructor. */
		protected WorkItemChange(EType changeType) {
			this.changeType = changeType;
		}

		/** Returns the ID of the work item changed. */
		public abstract String getWorkItemId();

		/** Returns the updated {@link MelnevoIssue}. */
		public MelnevoIssue getUpdatedItem() {
			// Only WorkItemUpdate overrides this. Callers check the change type first.
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns the deletion timestamp.
		 * 
		 * @return deletion timestamp.
		 */
		public long getDeletionTimestamp() {
			throw new UnsupportedOperationException();
		}

		/** @return the type of this change. */
		public EType getChangeType() {
			return changeType;
		}
	}

	/** Represents an update of a work item. */
	public static final class WorkItemUpdate extends WorkItemChange {

		private static final long serialVersionUID = 1L;

		private final MelnevoIssue updatedItem;

		/** Constructor. */
		public WorkItemUpdate(MelnevoIssue updatedItem) {
			super(EType.UPDATE);
			CCSMAssert.isNotNull(updatedItem, () -> String.format("Expected \"%s\" to be not null", "updatedItem"));
			this.updatedItem = updatedItem;
		}

		@Override
		public String getWorkItemId() {
			return updatedItem.getId();
		}

		@Override
		public MelnevoIssue getUpdatedItem() {
			return updatedItem;
		}

		@Override
		public String toString() {
			return "WorkItemUpdate{" + "updatedItem=" + updatedItem + '}';
		}

	}

	/** Represents a deletion of a {@link MelnevoIssue}. */
	public static final class WorkItemDeletion extends WorkItemChange {

		private static final long serialVersionUID = 1L;

		private final String workItemId;
		private final long deletionTimestamp;

		/** Constructor. */
		public WorkItemDeletion(String workItemId, long deletionTimestamp) {
			super(EType.DELETION);
			CCSMAssert.isNotNull(workItemId, () -> String.format("Expected \"%s\" to be not null", "workItemId"));
			this.workItemId = workItemId;
			this.deletionTimestamp = deletionTimestamp;
		}

		@Override
		public String getWorkItemId() {
			return workItemId;
		}

		@Override
		public long getDeletionTimestamp() {
			return deletionTimestamp;
		}

		@Override
		public String toString() {
			return "WorkItemDeletion{" + "workItemId=" + workItemId + ", deletionTimestamp=" + deletionTimestamp + '}';
		}

	}

	/**
	 * Factory for {@link WorkItemChangeCache} that cleans up all caches created by this factory when calling
	 * {@link #clearCaches()}.
	 */
	public final class WorkItemChangeCacheFactory {

		private static final String CACHE_BRANCH_PREFIX = "__WorkItemChangeCache__";
		// UUID to prevent collisions between different caches (other caches may exist but not have been cleared by
		// a previous process)
		private final String baseBranch = CACHE_BRANCH_PREFIX + UUID.randomUUID();

		private final AtomicInteger cacheIndex = new AtomicInteger();

		/** Creates a cache for work item changes. */
		public WorkItemChangeCache createCache() {
			return new WorkItemChangeCache(getNextBranch());
		}

		private String getNextBranch() {
			// Branches are numbered baseBranch_0, baseBranch_1 and so on. The atomic counter keeps
			// them distinct across threads.
			return baseBranch + "_" + cacheIndex.getAndIncrement();
		}

		/** Removes all data stored by the factory and any created cache(s). */
		public void clearCaches() throws StorageException {
			// All caches of this factory share baseBranch as a prefix, so this relies on commit
			// keys starting with the branch name.
			store.removeByPrefix(StringUtils.stringToBytes(baseBranch));
		}
	}

	/**
	 * A cache for {@link WorkItemChange}s that are associated to timestamps. The changes are kept in memory until
	 * more than {@link #MAXIMUM_CACHED_CHANGES} changes are cached, after which they are stored in the index. After
	 * calling {@link #freeze()}, no further changes can be added. The changes can be retrieved through
	 * {@link #getChanges()}, sorted by their timestamp; changes that are not in memory are read back from the index on
	 * access.
	 */
	public final class WorkItemChangeCache {

		/**
		 * After more than this number of {@link WorkItemChange}s were cached, all cached changes are persisted. This
		 * is also the limit for the number of changes prefetched from the index.
		 */
		public static final int MAXIMUM_CACHED_CHANGES = 100_000;

		/**
		 * The branch for the {@link CommitDescriptor} used to store the entries in this cache in
		 * {@link TempWorkItemIndex}. The timestamps of the changes are used as commit timestamps.
		 */
		private final String branch;

		/**
		 * The timestamps for which {@link WorkItemChange}s were stored, sorted by the older timestamps first, with the
		 * number of changes for each timestamp.
		 */
		private final NavigableMap<Long, Integer> allTimestampsWithCount = new TreeMap<>();

		/** The change cache */
		private final Map<Long, ArrayList<WorkItemChange>> cachedChanges = new HashMap<>();

		/** Number of changes in the cache */
		private int cachedChangesSize = 0;

		/** Freezing the {@link WorkItemChangeCache} will not allow modifying it anymore. */
		private boolean frozen;

		private WorkItemChangeCache(String branch) {
			this.branch = branch;
		}

		/**
		 * @return {@code true} if this cache is completely empty, whether the changes were directly saved to disk or
		 *         not. Otherwise {@code false}.
		 */
		public boolean isEmpty() {
			// This counts persisted timestamps too, not only those held in memory.
			return allTimestampsWithCount.isEmpty();
		}

		/**
		 * Adds the given {@link Map} of timestamps and lists of {@link WorkItemChange}s to this cache. The provided map
		 * will not be modified and the values are copied if they are needed.
		 * <p>
		 * This method may be called several times. In this case, the lists added later will be appended to the existing
		 * ones. Calling this method after {@link #freeze()} is not allowed.
		 */
		public synchronized void addChanges(Map<Long, ? extends List<? extends WorkItemChange>> changes)
				throws StorageException {
			validateNotFrozen();
			for (var change : changes.entrySet()) {
				long timestamp = change.getKey();
				List<? extends WorkItemChange> changesForTimestamp = change.getValue();
				if (changesForTimestamp.isEmpty()) {
					continue;
				}
				ArrayList<WorkItemChange> target;
				if (!allTimestampsWithCount.containsKey(timestamp)) {
					// The caller's list is copied, so the given map is never modified.
					target = new ArrayList<>(changesForTimestamp);
					cachedChanges.put(timestamp, target);
				} else {
					target = cachedChanges.get(timestamp);
					// The timestamp is known but was persisted, so its stored list is read back
					// and counted as cached. The next persist then rewrites the key with the old
					// and new changes together.
					if (target == null) {
						target = getPersistedChanges(timestamp);
						cachedChangesSize += target.size();
						cachedChanges.put(timestamp, target);
					}
					target.addAll(changesForTimestamp);
				}
				cachedChangesSize += changesForTimestamp.size();
				// Counts stay here after persisting, which is what isEmpty, getChanges and
				// prefetching rely on.
				allTimestampsWithCount.merge(timestamp, changesForTimestamp.size(), Integer::sum);
			}
			// The limit is checked only after the whole map is added, so the cache can exceed it
			// by the size of one call before it is flushed.
			if (cachedChangesSize > MAXIMUM_CACHED_CHANGES) {
				persistCachedChanges();
			}
		}

		/**
		 * @return a {@link SortedMap} which allows access to the {@link WorkItemChange}s for each timestamp separately
		 *         in ascending ordering of the timestamps. Changes that are not in memory are loaded from the index on
		 *         access, together with the changes of following timestamps.
		 *
		 * @see WorkItemChangeCache
		 */
		public synchronized SortedMap<Long, CollectionUtils.SupplierWithException<List<WorkItemChange>, StorageException>> getChanges()
				throws StorageException {
			if (anythingWasPersisted()) {
				// Everything is written out before the suppliers are built, because
				// loadAndPrefetchCache clears cachedChanges. Any change still held only in memory
				// would be lost at that point.
				persistCachedChanges();
			}
			SortedMap<Long, CollectionUtils.SupplierWithException<List<WorkItemChange>, StorageException>> result = new TreeMap<>();
			for (long timestamp : allTimestampsWithCount.keySet()) {
				result.put(timestamp, () -> {
					synchronized (this) {
						// Reuse the cached changes if possible
						var cached = cachedChanges.get(timestamp);
						if (cached != null) {
							// A copy is returned so callers cannot change the cached list. Each
							// supplier locks the cache, because a load rewrites the shared maps.
							return new ArrayList<>(cached);
						}

						return new ArrayList<>(loadAndPrefetchCache(timestamp));
					}
				});
			}
			return result;
		}

		/** Returns if anything was persisted. */
		private boolean anythingWasPersisted() {
			// Every known timestamp is in allTimestampsWithCount, but only in-memory ones are in
			// cachedChanges, so a size difference means some timestamp exists only in the store.
			return cachedChanges.size() != allTimestampsWithCount.size();
		}

		/** Loads and prefetches the cache from the index. */
		private List<WorkItemChange> loadAndPrefetchCache(long timestamp) throws StorageException {
			// The in-memory window is dropped and replaced by the requested timestamp and the ones
			// following it. This relies on every change already being in the store.
			cachedChanges.clear();
			cachedChangesSize = 0;
			/* Prefetching */
			List<Long> timestampsToFetch = new ArrayList<>();
			timestampsToFetch.add(timestamp);
			int elementsToPrefetch = allTimestampsWithCount.get(timestamp);
			for (var timestampAndCount : allTimestampsWithCount.tailMap(timestamp, false).entrySet()) {
				// The requested timestamp is always fetched, even if its own count is over the
				// limit. Later timestamps are added in ascending order until the next one would
				// push the total past the limit. For example, with counts 60,000, 30,000 and
				// 20,000, the first two are fetched (90,000) and the loop stops at the third
				// (110,000).
				if (elementsToPrefetch + timestampAndCount.getValue() > MAXIMUM_CACHED_CHANGES) {
					break;
				}
				timestampsToFetch.add(timestampAndCount.getKey());
				elementsToPrefetch += timestampAndCount.getValue();
			}
			List<ArrayList<WorkItemChange>> persistedChanges = getPersistedChanges(timestampsToFetch);
			// This pairs timestamps with values by position, so it relies on the batch get
			// returning values in key order.
			CollectionUtils.forEach(timestampsToFetch, persistedChanges, (timestamp1, changes) -> {
				cachedChanges.put(timestamp1, changes);
				cachedChangesSize += changes.size();
			});
			// The requested timestamp was added to the fetch list first, so it is always present
			// here.
			return cachedChanges.get(timestamp);
		}

		/**
		 * Freezing the {@link WorkItemChangeCache} means that further calls to {@link #addChanges(Map)} are not
		 * allowed anymore.
		 */
		public synchronized void freeze() {
			frozen = true;
		}

		private void validateNotFrozen() {
			// Once frozen, addChanges is rejected, so nothing can add changes while getChanges
			// suppliers are reloading the window.
			if (frozen) {
				throw new IllegalStateException("Frozen cache cannot be modified anymore");
			}
		}

		/** Persists all cached changes. */
		private void persistCachedChanges() throws StorageException {
			PairList<byte[], byte[]> keysAndValues = new PairList<>(cachedChanges.size());

			for (var entry : cachedChanges.entrySet()) {
				keysAndValues.add(createKey(entry.getKey()), StorageUtils.serialize(entry.getValue()));
			}
			// This is a single batch write. The counts in allTimestampsWithCount are kept so the
			// data can still be located afterwards.
			store.put(keysAndValues);
			cachedChanges.clear();
			cachedChangesSize = 0;
		}

		/** Retrieves the persisted changes for a given timestamp key. */
		private ArrayList<WorkItemChange> getPersistedChanges(long timestamp) throws StorageException {
			// This is only called for a timestamp that is counted but not in memory, so its key
			// must have been persisted.
			return StorageUtils.deserialize(store.get(createKey(timestamp)));
		}

		/**
		 * Retrieves the persisted changes for the given timestamp keys. The retrieved changes are returned as
		 * {@link ArrayList}s in the order of the given timestamps.
		 */
		private List<ArrayList<WorkItemChange>> getPersistedChanges(List<Long> timestamps) throws StorageException {
			List<byte[]> keys = timestamps.stream().map(this::createKey).toList();
			List<byte[]> values = store.get(keys);
			List<ArrayList<WorkItemChange>> result = new ArrayList<>(values.size());
			for (byte[] value : values) {
				result.add(StorageUtils.deserialize(value));
			}
			return result;
		}

		/** Creates the timestamp key. */
		private byte[] createKey(long timestamp) {
			// Cache entries are stored as commits on the cache's own branch, with the change
			// timestamp as commit timestamp.
			return createCommitKey(new CommitDescriptor(branch, timestamp));
		}

	}

}
