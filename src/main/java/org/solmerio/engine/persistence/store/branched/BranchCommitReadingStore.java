package org.solmerio.engine.persistence.store.branched;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * View of a branched store (see {@link BranchedStoreUtils} for the raw layout) as a plain store.
 * A key's value is the one written in the newest commit of the chain that starts at the read
 * commit and follows the parent commits.
 * <p>
 * A view created for a commit name is read-only. A view created for a {@link HistoryAccessOption}
 * reads the branch at the option's timestamp (or its head) and writes into the commit of the
 * branch at the option's write timestamp, creating it when first written.
 * <p>
 * Raw values are either stored as they are, or are a tombstone (an empty array, marking a removed
 * key), or a deduplication reference (the 20 byte SHA-1 digest of the value, which is stored
 * under {@link BranchedStoreUtils#REFERENCE_KEY_PREFIX} and the digest).
 */
public class BranchCommitReadingStore implements IStore {

	/** The raw value marking a removed key. */
	private static final byte[] TOMBSTONE = new byte[0];

	/** Length of a deduplication reference (a SHA-1 digest). */
	private static final int REFERENCE_LENGTH = 20;

	/** Values of at least this size are stored deduplicated. */
	private static final int DEDUPLICATION_THRESHOLD = 512;

	/** The store holding the raw data. */
	protected final IStore rawStore;

	/** The fixed commit read from, or <code>null</code> if it is determined from the branch. */
	private final byte[] readCommitName;

	/** The branch read (if no fixed commit is given). */
	private final String branchName;

	/** The timestamp read at, or <code>null</code> for the head (if no fixed commit is given). */
	private final Long readTimestamp;

	/** The commit written to, or <code>null</code> for a read-only view. */
	private final byte[] writeCommitName;

	/**
	 * The explicit parent of the written commit (also read while the read commit does not exist
	 * yet), or <code>null</code> to use the newest older commit of the branch.
	 */
	protected byte[] explicitParentCommitName;

	/** Creates a read-only view of the store at the given commit. */
	public BranchCommitReadingStore(IStore rawStore, byte[] commitName) {
		this(rawStore, commitName, null, null, null);
	}

	/** Creates a view of the store for the given access option (null branch means unbranched). */
	public BranchCommitReadingStore(IStore rawStore, HistoryAccessOption historyAccessOption) {
		this(rawStore, null, branchOf(historyAccessOption), historyAccessOption.getTimestamp(),
				BranchedStoreUtils.createCommitName(branchOf(historyAccessOption),
						historyAccessOption.getWriteTimestampOrNow()));
		if (historyAccessOption.getExplicitParentBranchName() != null) {
			explicitParentCommitName = BranchedStoreUtils.createCommitName(
					historyAccessOption.getExplicitParentBranchName(), historyAccessOption.getExplicitParentTimestamp());
		}
	}

	/** Constructor. */
	protected BranchCommitReadingStore(IStore rawStore, byte[] readCommitName, String branchName,
			Long readTimestamp, byte[] writeCommitName) {
		this.rawStore = rawStore;
		this.readCommitName = readCommitName;
		this.branchName = branchName;
		this.readTimestamp = readTimestamp;
		this.writeCommitName = writeCommitName;
	}

	/** Returns the branch of the option; unbranched access uses the empty branch name. */
	private static String branchOf(HistoryAccessOption historyAccessOption) {
		if (historyAccessOption.getBranchName() == null) {
			return "";
		}
		return historyAccessOption.getBranchName();
	}

	/**
	 * Returns the raw key of the key in the given commit. For a <code>null</code> key, the prefix
	 * of all entries of the commit is returned.
	 */
	public static byte[] commitEntryKey(byte[] commitName, byte[] key) {
		byte[] commitPrefix = BranchedStoreUtils.concat(BranchedStoreUtils.DATA_KEY_PREFIX, commitName);
		if (key == null) {
			return commitPrefix;
		}
		return BranchedStoreUtils.concat(commitPrefix, key);
	}

	/** Returns whether the raw value is a tombstone. */
	public static boolean isTombStone(byte[] rawValue) {
		return rawValue != null && rawValue.length == 0;
	}

	/** Returns whether the raw value is stored as it is or is a tombstone (i.e. no reference). */
	public static boolean isActualValueOrTombStone(byte[] rawValue) {
		return rawValue.length != REFERENCE_LENGTH;
	}

	/** Returns the value the raw value stands for, following a deduplication reference. */
	public static byte[] resolveDataReference(byte[] rawValue, IStore rawStore) throws StorageException {
		if (rawValue == null || isActualValueOrTombStone(rawValue)) {
			return rawValue;
		}
		byte[] value = rawStore.get(BranchedStoreUtils.concat(BranchedStoreUtils.REFERENCE_KEY_PREFIX, rawValue));
		if (value == null) {
			throw new StorageException("Dangling deduplication reference in branched store");
		}
		return value;
	}

	/** Returns the raw value for the value, storing it deduplicated if needed. */
	/* package */ byte[] encodeValue(byte[] value) throws StorageException {
		if (value.length != 0 && value.length != REFERENCE_LENGTH && value.length < DEDUPLICATION_THRESHOLD) {
			return value;
		}
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(value);
		} catch (NoSuchAlgorithmException e) {
			throw new StorageException("SHA-1 not available", e);
		}
		rawStore.put(BranchedStoreUtils.concat(BranchedStoreUtils.REFERENCE_KEY_PREFIX, digest), value);
		return digest;
	}

	/** Returns the chain of commits to read, newest first. */
	private List<byte[]> getReadChain() throws StorageException {
		List<byte[]> chain = new ArrayList<>();
		BranchCommitInfo commit;
		if (readCommitName != null) {
			commit = BranchedStoreUtils.readCommit(readCommitName, rawStore);
		} else if (readTimestamp == null) {
			commit = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, Long.MAX_VALUE, rawStore);
		} else {
			commit = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, readTimestamp, rawStore);
		}
		if (commit == null) {
			commit = readExplicitParentCommit();
		}
		while (commit != null) {
			chain.add(commit.getCommitName());
			if (commit.getParentCommitName() == null) {
				break;
			}
			commit = BranchedStoreUtils.readCommit(commit.getParentCommitName(), rawStore);
		}
		return chain;
	}

	/**
	 * Returns the explicit parent commit: the newest commit of its branch at or before its timestamp, as not every store
	 * is written in every commit (null if there is none or no explicit parent is set).
	 */
	/* package */ BranchCommitInfo readExplicitParentCommit() throws StorageException {
		if (explicitParentCommitName == null) {
			return null;
		}
		Pair<String, Long> parent = BranchedStoreUtils.parseCommitName(explicitParentCommitName);
		return BranchedStoreUtils.getNewestCommitBeforeOrAt(parent.getFirst(), parent.getSecond(), rawStore);
	}

	/** Returns the commit written to, creating its commit entry if needed. */
	private byte[] prepareWriteCommit() throws StorageException {
		if (writeCommitName == null) {
			throw new StorageException("This view of the branched store is read-only");
		}
		if (BranchedStoreUtils.readCommit(writeCommitName, rawStore) == null) {
			createCommit(writeCommitName);
		}
		return writeCommitName;
	}

	/**
	 * Creates the commit entry of the commit; its parent is the explicit parent commit, if one is set, else the newest
	 * older commit of its branch.
	 */
	/* package */ void createCommit(byte[] commitName) throws StorageException {
		Lock lock = rawStore.obtainLock("branched-commit-creation");
		lock.lock();
		try {
			if (BranchedStoreUtils.readCommit(commitName, rawStore) != null) {
				return;
			}
			long timestamp = BranchedStoreUtils.parseCommitName(commitName).getSecond();
			String branch = BranchedStoreUtils.parseCommitName(commitName).getFirst();
			byte[] parent = null;
			BranchCommitInfo parentCommit = readExplicitParentCommit();
			if (explicitParentCommitName == null && timestamp > Long.MIN_VALUE) {
				parentCommit = BranchedStoreUtils.getNewestCommitBeforeOrAt(branch, timestamp - 1, rawStore);
			}
			if (parentCommit != null) {
				parent = parentCommit.getCommitName();
			}
			BranchedStoreUtils.writeCommit(new BranchCommitInfo(commitName, parent, timestamp), rawStore);
		} finally {
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		for (byte[] commitName : getReadChain()) {
			byte[] rawValue = rawStore.get(commitEntryKey(commitName, key));
			if (rawValue != null) {
				if (isTombStone(rawValue)) {
					return null;
				}
				return resolveDataReference(rawValue, rawStore);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> chain = getReadChain();
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			byte[] value = null;
			for (byte[] commitName : chain) {
				byte[] rawValue = rawStore.get(commitEntryKey(commitName, key));
				if (rawValue != null) {
					if (!isTombStone(rawValue)) {
						value = resolveDataReference(rawValue, rawStore);
					}
					break;
				}
			}
			values.add(value);
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		if (value == null) {
			remove(key);
			return;
		}
		byte[] commitName = prepareWriteCommit();
		rawStore.put(commitEntryKey(commitName, key), encodeValue(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		if (keysValues.isEmpty()) {
			return;
		}
		byte[] commitName = prepareWriteCommit();
		PairList<byte[], byte[]> rawEntries = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] value = keysValues.getSecond(i);
			byte[] rawValue = TOMBSTONE;
			if (value != null) {
				rawValue = encodeValue(value);
			}
			rawEntries.add(commitEntryKey(commitName, keysValues.getFirst(i)), rawValue);
		}
		rawStore.put(rawEntries);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		byte[] commitName = prepareWriteCommit();
		rawStore.put(commitEntryKey(commitName, key), TOMBSTONE);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		if (keys.isEmpty()) {
			return;
		}
		byte[] commitName = prepareWriteCommit();
		PairList<byte[], byte[]> tombstones = new PairList<>(keys.size());
		for (byte[] key : keys) {
			tombstones.add(commitEntryKey(commitName, key), TOMBSTONE);
		}
		rawStore.put(tombstones);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/**
	 * Collects the visible raw values of the keys in the range (relative to a commit's entry
	 * prefix), ordered by key. The end key may be <code>null</code> for the end of the commit.
	 */
	private TreeMap<byte[], byte[]> collect(byte[] beginKey, byte[] endKey) throws StorageException {
		TreeMap<byte[], byte[]> visible = new TreeMap<>(Arrays::compareUnsigned);
		for (byte[] commitName : getReadChain()) {
			byte[] commitPrefix = commitEntryKey(commitName, null);
			byte[] rawBegin = BranchedStoreUtils.concat(commitPrefix, beginKey);
			byte[] rawEnd;
			if (endKey == null) {
				rawEnd = StorageUtils.generatePrefixEndKey(commitPrefix);
			} else {
				rawEnd = BranchedStoreUtils.concat(commitPrefix, endKey);
			}
			List<byte[]> keys = new ArrayList<>();
			List<byte[]> values = new ArrayList<>();
			rawStore.scan(rawBegin, rawEnd, (rawKey, rawValue) -> {
				synchronized (keys) {
					keys.add(Arrays.copyOfRange(rawKey, commitPrefix.length, rawKey.length));
					values.add(rawValue);
				}
			});
			for (int i = 0; i < keys.size(); i++) {
				visible.putIfAbsent(keys.get(i), values.get(i));
			}
		}
		return visible;
	}

	/** Passes the visible entries of the range to the callback. */
	private void scanRange(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		for (Map.Entry<byte[], byte[]> entry : collect(beginKey, endKey).entrySet()) {
			if (isTombStone(entry.getValue())) {
				continue;
			}
			byte[] value = null;
			if (withValues) {
				value = resolveDataReference(entry.getValue(), rawStore);
			}
			callback.callback(entry.getKey(), value);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scanRange(beginOf(beginKey), endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanRange(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scanRange(beginOf(beginKey), endKey, callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanRange(prefix, StorageUtils.generatePrefixEndKey(prefix), callback, false);
	}

	/** Returns the begin key, with the empty key for an open begin. */
	private static byte[] beginOf(byte[] beginKey) {
		if (beginKey == null) {
			return new byte[0];
		}
		return beginKey;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return rawStore.obtainLock(suffix);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return rawStore.getCapability(capability);
	}
}
