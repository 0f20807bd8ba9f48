package org.solmerio.engine.index.repository;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Index of the {@link RepositoryLogEntry} of each analyzed commit. Entries are keyed by timestamp and branch (see
 * {@link CommitDescriptor#toTimestampBranchKey()}), so they can be read by time range, oldest first.
 */
@Index(name = RepositoryLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class RepositoryLogIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log";

	/** Constructor. */
	public RepositoryLogIndex(IStore store) {
		super(store);
	}

	/** Stores the entry for its commit. */
	public void setEntry(RepositoryLogEntry entry) throws StorageException {
		store.put(entry.getCommit().toTimestampBranchKey(), StorageUtils.serialize(entry));
	}

	/** Returns the entry of the commit, or {@code null} if there is none. */
	public RepositoryLogEntryAggregate getEntry(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(commit.toTimestampBranchKey());
		if (value == null) {
			return null;
		}
		return toAggregate(StorageUtils.deserialize(value));
	}

	/**
	 * Returns the entries of the commits in the same order, with {@code null} for commits without entry. All entries
	 * are {@link RepositoryLogEntryAggregate}s, so the element type may be chosen as {@link RepositoryLogEntry} or
	 * {@link RepositoryLogEntryAggregate}.
	 */
	public <T extends RepositoryLogEntry> List<T> getEntries(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(commit.toTimestampBranchKey());
		}
		List<RepositoryLogEntryAggregate> result = new ArrayList<>(commits.size());
		for (byte[] value : store.get(keys)) {
			if (value == null) {
				result.add(null);
			} else {
				result.add(toAggregate(StorageUtils.deserialize(value)));
			}
		}
		return asElementType(result);
	}

	/**
	 * Returns the entries of all commits (on all branches) with a timestamp at least <code>fromTimestamp</code> and
	 * less than <code>toTimestamp</code>, oldest first. All entries are {@link RepositoryLogEntryAggregate}s, so the
	 * element type may be chosen as {@link RepositoryLogEntry} or {@link RepositoryLogEntryAggregate}.
	 */
	public <T extends RepositoryLogEntry> List<T> getEntries(long fromTimestamp, long toTimestamp)
			throws StorageException {
		List<RepositoryLogEntryAggregate> result = new ArrayList<>();
		if (fromTimestamp < toTimestamp) {
			for (Pair<byte[], byte[]> keyAndValue : scanSorted(timestampBytes(Math.max(0, fromTimestamp)),
					timestampBytes(toTimestamp))) {
				result.add(toAggregate(StorageUtils.deserialize(keyAndValue.getSecond())));
			}
		}
		return asElementType(result);
	}

	/** Returns the stored entry as aggregate (a plain entry becomes the aggregate of itself). */
	private static RepositoryLogEntryAggregate toAggregate(RepositoryLogEntry entry) {
		if (entry instanceof RepositoryLogEntryAggregate) {
			return (RepositoryLogEntryAggregate) entry;
		}
		return new RepositoryLogEntryAggregate(Collections.singletonList(entry), null);
	}

	/**
	 * Returns the list of aggregates typed with the element type the caller chose ({@link RepositoryLogEntry} or
	 * {@link RepositoryLogEntryAggregate}, both supertypes of the elements).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends RepositoryLogEntry> List<T> asElementType(List<RepositoryLogEntryAggregate> entries) {
		return (List<T>) entries;
	}

	/** Returns the timestamp of the oldest entry, or {@link Long#MAX_VALUE} if there is none. */
	public long getOldestTimestamp() throws StorageException {
		long oldest = Long.MAX_VALUE;
		for (Pair<byte[], byte[]> keyAndValue : scanKeysSorted()) {
			oldest = Math.min(oldest, CommitDescriptor.fromTimestampBranchKey(keyAndValue.getFirst()).getTimestamp());
		}
		return oldest;
	}

	/** Returns the timestamp of the newest entry, or {@link Long#MIN_VALUE} if there is none. */
	public long getNewestTimestamp() throws StorageException {
		long newest = Long.MIN_VALUE;
		for (Pair<byte[], byte[]> keyAndValue : scanKeysSorted()) {
			newest = Math.max(newest, CommitDescriptor.fromTimestampBranchKey(keyAndValue.getFirst()).getTimestamp());
		}
		return newest;
	}

	/** Removes the entries of each given branch at or after the branch's timestamp. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		for (Pair<byte[], byte[]> keyAndValue : scanKeysSorted()) {
			CommitDescriptor commit = CommitDescriptor.fromTimestampBranchKey(keyAndValue.getFirst());
			Long rollbackTimestamp = timestampByBranch.get(commit.getBranchName());
			if (rollbackTimestamp != null && commit.getTimestamp() >= rollbackTimestamp) {
				keysToRemove.add(keyAndValue.getFirst());
			}
		}
		store.remove(keysToRemove);
	}

	/** Returns the big-endian bytes of the timestamp, the start of the keys of that time. */
	private static byte[] timestampBytes(long timestamp) {
		return ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array();
	}

	/** Returns all keys (with {@code null} values), sorted. */
	private List<Pair<byte[], byte[]>> scanKeysSorted() throws StorageException {
		List<Pair<byte[], byte[]>> result = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(null, null, (key, value) -> result.add(new Pair<>(key, value)));
		return sortByKey(result);
	}

	/** Returns the entries with keys in the range, sorted by key. */
	private List<Pair<byte[], byte[]>> scanSorted(byte[] beginKey, byte[] endKey) throws StorageException {
		List<Pair<byte[], byte[]>> result = Collections.synchronizedList(new ArrayList<>());
		store.scan(beginKey, endKey, (key, value) -> result.add(new Pair<>(key, value)));
		return sortByKey(result);
	}

	/** Sorts the pairs by key (unsigned lexicographic order, the order of the store). */
	private static List<Pair<byte[], byte[]>> sortByKey(List<Pair<byte[], byte[]>> pairs) {
		List<Pair<byte[], byte[]>> sorted = new ArrayList<>(pairs);
		sorted.sort((first, second) -> Arrays.compareUnsigned(first.getFirst(), second.getFirst()));
		return sorted;
	}
}
