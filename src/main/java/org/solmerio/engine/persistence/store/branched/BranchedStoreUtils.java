package org.solmerio.engine.persistence.store.branched;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Utility methods for the raw layout of branched stores.
 * <p>
 * A branched store keeps its data in commits. A commit name consists of the UTF-8 encoded branch
 * name, a zero byte and the timestamp as 8-byte big-endian long, so the commits of a branch are
 * ordered by time. The raw store holds three kinds of entries:
 * <ul>
 * <li>commit entries: {@link #COMMIT_KEY_PREFIX} + commit name, with the parent commit and
 * timestamp as value;</li>
 * <li>data entries: {@link #DATA_KEY_PREFIX} + commit name + key, see
 * {@link BranchCommitReadingStore#commitEntryKey(byte[], byte[])};</li>
 * <li>deduplicated values: {@link #REFERENCE_KEY_PREFIX} + SHA-1 digest of the value.</li>
 * </ul>
 */
public class BranchedStoreUtils {

	/** Prefix of the commit entries. */
	/* package */ static final byte[] COMMIT_KEY_PREFIX = { 0, 'c' };

	/** Prefix of the data entries. */
	/* package */ static final byte[] DATA_KEY_PREFIX = { 0, 'd' };

	/** Prefix of the deduplicated values. */
	/* package */ static final byte[] REFERENCE_KEY_PREFIX = { 0, 'r' };

	/** Separates the branch name from the timestamp in a commit name. */
	private static final byte BRANCH_SEPARATOR = 0;

	/** Creates the name of the commit of the given branch at the given timestamp. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(branch.length + 1 + Long.BYTES).put(branch).put(BRANCH_SEPARATOR)
				.putLong(timestamp).array();
	}

	/** Returns the prefix of the names of all commits of the branch. */
	/* package */ static byte[] createBranchPrefix(String branchName) {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(branch.length + 1).put(branch).put(BRANCH_SEPARATOR).array();
	}

	/** Returns branch name and timestamp of the commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		int timestampStart = commitName.length - Long.BYTES;
		String branchName = new String(commitName, 0, timestampStart - 1, StandardCharsets.UTF_8);
		long timestamp = ByteBuffer.wrap(commitName, timestampStart, Long.BYTES).getLong();
		return new Pair<>(branchName, timestamp);
	}

	/** Returns branch name and timestamp of the commit entry key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns the commit name contained in the commit entry key. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return Arrays.copyOfRange(commitKey, COMMIT_KEY_PREFIX.length, commitKey.length);
	}

	/** Returns the key of the commit entry of the commit. */
	public static byte[] createCommitKey(byte[] commitName) {
		return concat(COMMIT_KEY_PREFIX, commitName);
	}

	/** Returns the keys of all commit entries of the store, ordered by branch and time. */
	public static List<byte[]> getCommitKeys(IStore rawStore) throws StorageException {
		return listKeys(rawStore, COMMIT_KEY_PREFIX);
	}

	/** Returns the keys of all commit entries of the branch, ordered by time. */
	public static List<byte[]> getCommitKeysForBranch(IStore rawStore, String branchName) throws StorageException {
		return listKeys(rawStore, concat(COMMIT_KEY_PREFIX, createBranchPrefix(branchName)));
	}

	/** Returns the keys of the store starting with the prefix, ordered. */
	private static List<byte[]> listKeys(IStore rawStore, byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		rawStore.scanKeys(prefix, (key, value) -> {
			synchronized (keys) {
				keys.add(key);
			}
		});
		return keys;
	}

	/** Reads the commit of the given name, or returns <code>null</code> if it does not exist. */
	public static BranchCommitInfo readCommit(byte[] commitName, IStore rawStore) throws StorageException {
		byte[] value = rawStore.get(createCommitKey(commitName));
		if (value == null) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(value);
		long timestamp = buffer.getLong();
		int parentLength = buffer.getInt();
		byte[] parentCommitName = null;
		if (parentLength >= 0) {
			parentCommitName = new byte[parentLength];
			buffer.get(parentCommitName);
		}
		return new BranchCommitInfo(commitName, parentCommitName, timestamp);
	}

	/** Writes the commit entry of the commit. */
	public static void writeCommit(BranchCommitInfo commit, IStore rawStore) throws StorageException {
		byte[] parent = commit.getParentCommitName();
		int parentLength = -1;
		if (parent != null) {
			parentLength = parent.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES + Integer.BYTES + Math.max(parentLength, 0));
		buffer.putLong(commit.getTimestamp()).putInt(parentLength);
		if (parent != null) {
			buffer.put(parent);
		}
		rawStore.put(createCommitKey(commit.getCommitName()), buffer.array());
	}

	/**
	 * Returns the newest commit of the branch at or before the timestamp, or <code>null</code> if
	 * there is none.
	 */
	public static BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp, IStore rawStore)
			throws StorageException {
		List<byte[]> commitKeys = getCommitKeysForBranch(rawStore, branchName);
		for (int i = commitKeys.size() - 1; i >= 0; i--) {
			byte[] commitName = extractCommitNameFromCommitKey(commitKeys.get(i));
			if (parseCommitName(commitName).getSecond() <= timestamp) {
				return readCommit(commitName, rawStore);
			}
		}
		return null;
	}

	/**
	 * Replaces the deduplication references in the list of raw values by the values they refer to.
	 * Tombstones become <code>null</code>.
	 */
	public static void batchResolveDeduplicationReferences(IStore rawStore, List<byte[]> values)
			throws StorageException {
		for (int i = 0; i < values.size(); i++) {
			byte[] value = values.get(i);
			if (value == null) {
				continue;
			}
			if (BranchCommitReadingStore.isTombStone(value)) {
				values.set(i, null);
			} else {
				values.set(i, BranchCommitReadingStore.resolveDataReference(value, rawStore));
			}
		}
	}

	/**
	 * Removes all commits (and their data) of each branch in the map at or after the timestamp of
	 * the branch.
	 */
	public static void performRollback(IStore rawStore, Map<String, Long> timestampByBranch) throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			List<byte[]> removedCommitKeys = new ArrayList<>();
			for (byte[] commitKey : getCommitKeysForBranch(rawStore, entry.getKey())) {
				if (parseCommitKey(commitKey).getSecond() >= entry.getValue()) {
					removedCommitKeys.add(commitKey);
				}
			}
			for (byte[] commitKey : removedCommitKeys) {
				rawStore.removeByPrefix(concat(DATA_KEY_PREFIX, extractCommitNameFromCommitKey(commitKey)));
			}
			rawStore.remove(removedCommitKeys);
		}
	}

	/** Concatenates the arrays. */
	/* package */ static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
