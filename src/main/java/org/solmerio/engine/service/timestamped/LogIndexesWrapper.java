package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Gives combined access to several log indexes (e.g. those of all projects),
 * reading only entries of at least a minimal log level.
 * 
 * @param <SHORT_LOG_ENTRY>
 *            the type of the short log entries.
 * @param <DETAILED_LOG_ENTRY>
 *            the type of the detailed log entries.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/** The wrapped indexes by project id. */
	private final PairList<String, ? extends LogIndexBase<? extends SHORT_LOG_ENTRY, ? extends DETAILED_LOG_ENTRY>> indexesByProject;

	/** The minimal level of the read entries. */
	private final LogIndexBase.EIndexLogLevel minLogLevel;

	/** Constructor. */
	public LogIndexesWrapper(
			PairList<String, ? extends LogIndexBase<? extends SHORT_LOG_ENTRY, ? extends DETAILED_LOG_ENTRY>> indexesByProject,
			ELogLevel minLogLevel) {
		this.indexesByProject = indexesByProject;
		this.minLogLevel = toIndexLogLevel(minLogLevel);
	}

	/** Maps the log level to the levels the indexes distinguish. */
	private static LogIndexBase.EIndexLogLevel toIndexLogLevel(ELogLevel logLevel) {
		switch (logLevel) {
		case ERROR:
		case FATAL:
			return LogIndexBase.EIndexLogLevel.ERROR;
		case WARN:
			return LogIndexBase.EIndexLogLevel.WARN;
		default:
			return LogIndexBase.EIndexLogLevel.INFO;
		}
	}

	/**
	 * Returns the entries of all indexes between the two timestamps, sorted by
	 * timestamp (newest first if requested).
	 */
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp, boolean newestEntriesFirst)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (int i = 0; i < indexesByProject.size(); i++) {
			result.addAll(indexesByProject.getSecond(i).getEntries(minLogLevel, startTimestamp, endTimestamp));
		}
		if (newestEntriesFirst) {
			Collections.sort(result, Collections.reverseOrder());
		} else {
			Collections.sort(result);
		}
		return result;
	}

	/**
	 * Returns the detailed log with the given timestamp from the first index
	 * that has one, or <code>null</code> if none has.
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		for (int i = 0; i < indexesByProject.size(); i++) {
			DETAILED_LOG_ENTRY detailedLog = indexesByProject.getSecond(i).getDetailedLog(timestamp);
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		return null;
	}

	/**
	 * Returns a copy of the wrapped indexes by project id. The element type is
	 * chosen by the caller.
	 */
	@SuppressWarnings("unchecked")
	public <INDEX extends LogIndexBase<?, ?>> PairList<String, INDEX> getAllProjectsAndIndexes() {
		PairList<String, INDEX> result = new PairList<>();
		for (int i = 0; i < indexesByProject.size(); i++) {
			result.add(indexesByProject.getFirst(i), (INDEX) indexesByProject.getSecond(i));
		}
		return result;
	}

	/** Deletes all entries of all wrapped indexes. */
	public void deleteAllEntries() throws StorageException {
		for (int i = 0; i < indexesByProject.size(); i++) {
			indexesByProject.getSecond(i).deleteAllEntries();
		}
	}
}
