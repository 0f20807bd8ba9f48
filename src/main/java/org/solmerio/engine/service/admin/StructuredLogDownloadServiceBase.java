package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Base class for log downloads that write each short log entry followed by its
 * detailed log entry (if there is one).
 */
public abstract class StructuredLogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends LogDownloadServiceBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> {

	/** {@inheritDoc} */
	@Override
	protected void writeEntries(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, PrintWriter writer,
			List<SHORT_LOG_ENTRY> logEntries) throws StorageException {
		for (SHORT_LOG_ENTRY entry : logEntries) {
			writeShortEntry(entry, writer);
			DETAILED_LOG_ENTRY detailedEntry = index.getDetailedLog(entry.getTimestamp());
			if (detailedEntry != null) {
				writeDetailedEntry(detailedEntry, writer);
			}
		}
	}

	/** Writes the given short log entry. */
	protected abstract void writeShortEntry(SHORT_LOG_ENTRY entry, PrintWriter writer);

	/** Writes the given detailed log entry. */
	protected abstract void writeDetailedEntry(DETAILED_LOG_ENTRY entry, PrintWriter writer);
}
