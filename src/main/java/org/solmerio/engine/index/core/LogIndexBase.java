package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of log indexes: short entries ordered by timestamp, and for some of them a detailed
 * entry with the same timestamp.
 *
 * @param <SHORT_LOG_ENTRY>
 *            the type of the short entries
 * @param <DETAILED_LOG_ENTRY>
 *            the type of the detailed entries
 */
public abstract class LogIndexBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends IndexBase {

	/** The level of a short entry: error if it has errors, else warning if it has warnings, else info. */
	public enum EIndexLogLevel {

		/** Neither errors nor warnings. */
		INFO,

		/** Warnings, but no errors. */
		WARN,

		/** Errors. */
		ERROR;

		/** Returns the level of the entry. */
		public static EIndexLogLevel of(ShortLogEntryBase entry) {
			if (entry.getErrorCount() > 0) {
				return ERROR;
			}
			if (entry.getWarningCount() > 0) {
				return WARN;
			}
			return INFO;
		}
	}

	/** Key prefix of the short entries. */
	private static final String SHORT_PREFIX = "s:";

	/** Key prefix of the detailed entries. */
	private static final String DETAILED_PREFIX = "d:";

	/** Makes keys of entries with equal timestamps unique. */
	private static final AtomicLong KEY_COUNTER = new AtomicLong();

	/** Constructor. */
	protected LogIndexBase(IStore store) {
		super(store);
	}

	/** Returns the timestamp in a form whose string order is the numeric order. */
	private static String formatTimestamp(long timestamp) {
		return String.format("%020d", timestamp);
	}

	/** Stores a short entry and, if given, its detailed entry. */
	protected void insertEntry(SHORT_LOG_ENTRY shortEntry, DETAILED_LOG_ENTRY detailedEntry) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		entries.add(SHORT_PREFIX + formatTimestamp(shortEntry.getTimestamp()) + ":" + KEY_COUNTER.incrementAndGet(),
				StorageUtils.serialize(shortEntry));
		if (detailedEntry != null) {
			entries.add(DETAILED_PREFIX + formatTimestamp(detailedEntry.getTimestamp()),
					StorageUtils.serialize(detailedEntry));
		}
		store.putWithStrings(entries);
	}

	/** Returns the detailed entry with the given timestamp, or null. */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(DETAILED_PREFIX + formatTimestamp(timestamp)));
	}

	/** Returns all short entries, oldest first. */
	private List<SHORT_LOG_ENTRY> getAllShortEntries() throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(SHORT_PREFIX);
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			SHORT_LOG_ENTRY entry = StorageUtils.deserialize(entries.getSecond(i));
			result.add(entry);
		}
		return result;
	}

	/**
	 * Returns the short entries with timestamps in the given range (both inclusive), oldest or
	 * newest first.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp, boolean newestFirst)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (SHORT_LOG_ENTRY entry : getAllShortEntries()) {
			if (entry.getTimestamp() >= startTimestamp && entry.getTimestamp() <= endTimestamp) {
				result.add(entry);
			}
		}
		if (newestFirst) {
			Collections.reverse(result);
		}
		return result;
	}

	/**
	 * Returns the short entries of at least the given level with timestamps in the given range (both
	 * inclusive), oldest first.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(EIndexLogLevel minLevel, long startTimestamp, long endTimestamp)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (SHORT_LOG_ENTRY entry : getEntries(startTimestamp, endTimestamp, false)) {
			if (EIndexLogLevel.of(entry).compareTo(minLevel) >= 0) {
				result.add(entry);
			}
		}
		return result;
	}

	/** Removes all short and detailed entries. */
	public void deleteAllEntries() throws StorageException {
		store.removeByPrefix(StringUtils.stringToBytes(SHORT_PREFIX));
		store.removeByPrefix(StringUtils.stringToBytes(DETAILED_PREFIX));
	}

	/** Returns the number of short entries per level, indexed by {@link EIndexLogLevel#ordinal()}. */
	public int[] getLogLevelFrequencies() throws StorageException {
		int[] frequencies = new int[EIndexLogLevel.values().length];
		for (SHORT_LOG_ENTRY entry : getAllShortEntries()) {
			frequencies[EIndexLogLevel.of(entry).ordinal()] += 1;
		}
		return frequencies;
	}
}
