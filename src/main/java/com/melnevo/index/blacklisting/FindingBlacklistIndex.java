package com.melnevo.index.blacklisting;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the blacklisting (tolerated or false positive) of findings on a branch, by finding id. Also records when the
 * blacklist last changed, so that cached results that depend on it can be invalidated.
 */
@Index(name = FindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP })
public class FindingBlacklistIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-blacklist";

	/** Prefix of the keys that hold the blacklist entries. */
	private static final String ENTRY_PREFIX = "e#";

	/** The key that holds the time of the last change. */
	private static final byte[] LAST_CHANGE_KEY = "last-change".getBytes(StandardCharsets.UTF_8);

	/** Constructor. */
	public FindingBlacklistIndex(IStore store) {
		super(store);
	}

	/** Returns the blacklist entry of the finding with the given id, or {@code null} if it is not blacklisted. */
	public FindingBlacklistInfo getValue(String findingId) throws StorageException {
		byte[] value = store.get(entryKey(findingId));
		if (value == null) {
			return null;
		}
		return SerializationUtils.deserialize(value);
	}

	/**
	 * Returns the blacklist entries of the findings with the given ids, in the same order; the entry of a finding
	 * that is not blacklisted is {@code null}.
	 */
	public List<FindingBlacklistInfo> getValues(List<String> findingIds) throws StorageException {
		List<byte[]> keys = new ArrayList<>(findingIds.size());
		for (String findingId : findingIds) {
			keys.add(entryKey(findingId));
		}
		List<FindingBlacklistInfo> result = new ArrayList<>(findingIds.size());
		for (byte[] value : store.get(keys)) {
			if (value == null) {
				result.add(null);
			} else {
				result.add(SerializationUtils.deserialize(value));
			}
		}
		return result;
	}

	/** Stores the blacklist entry of the finding with the given id. */
	public void setValue(String findingId, FindingBlacklistInfo blacklistInfo) throws StorageException {
		setValues(PairList.from(findingId, blacklistInfo));
	}

	/** Stores the given blacklist entries by finding id. */
	public void setValues(PairList<String, FindingBlacklistInfo> blacklistInfos) throws StorageException {
		if (blacklistInfos.isEmpty()) {
			return;
		}
		PairList<byte[], byte[]> keysValues = new PairList<>();
		blacklistInfos.forEach((findingId, info) -> keysValues.add(entryKey(findingId),
				SerializationUtils.serialize(info)));
		store.put(keysValues);
		markChanged();
	}

	/** Removes the blacklist entry of the finding with the given id. */
	public void removeValue(String findingId) throws StorageException {
		store.remove(entryKey(findingId));
		markChanged();
	}

	/** Returns all blacklist entries with their finding ids. */
	public PairList<String, FindingBlacklistInfo> getAllEntries() throws StorageException {
		PairList<String, FindingBlacklistInfo> result = new PairList<>();
		byte[] prefix = ENTRY_PREFIX.getBytes(StandardCharsets.UTF_8);
		store.scan(prefix, (key, value) -> result.add(
				new String(key, prefix.length, key.length - prefix.length, StandardCharsets.UTF_8),
				SerializationUtils.deserialize(value)));
		return result;
	}

	/** Returns the time of the last change of the blacklist, if it was ever changed. */
	public Optional<Long> getLastChangeTimestamp() throws StorageException {
		byte[] value = store.get(LAST_CHANGE_KEY);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteBuffer.wrap(value).getLong());
	}

	/** Records the current time as time of the last change. */
	private void markChanged() throws StorageException {
		store.put(LAST_CHANGE_KEY, ByteBuffer.allocate(Long.BYTES).putLong(System.currentTimeMillis()).array());
	}

	/** Returns the store key of the entry for the given finding id. */
	private static byte[] entryKey(String findingId) {
		return (ENTRY_PREFIX + findingId).getBytes(StandardCharsets.UTF_8);
	}
}
