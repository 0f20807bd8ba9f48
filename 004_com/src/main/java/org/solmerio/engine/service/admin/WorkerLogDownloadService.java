/*
 * Formats worker log entries as a downloadable text log for the inherited download base class.
 * getLogIndex uses the project argument to choose between one project's index, the global
 * maintenance index, or every worker log index. The short and detailed writers delegate to static
 * helpers so other code can reuse the same layout, and logEntryMatchesRegex tests a set of entry
 * fields against a pattern.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows downloading the full worker log as a file.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "worker-log")
@ASolmeRioServiceDoc(description = "Allows downloading the worker log as a file.")
public class WorkerLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> getLogIndex(ELogLevel minLogLevel, String project)
			throws StorageException {
		// An empty project means no project was chosen, and all worker log indexes are read
		// instead of a single one.
		if (!StringUtils.isEmpty(project)) {
			DetailedWorkerLogIndex index;
			// The reserved name "##maintenance##" selects the global worker log index instead of
			// looking up a project with that name.
			if ("##maintenance##".equals(project)) {
				index = LogServiceUtils.getGlobalWorkerLogIndex(getServiceInfo().getRootStorageSystemProvider());
			} else {
				// Any other name is looked up as a project, and its index is read from that
				// project's own storage system.
				index = LogServiceUtils.getProjectWorkerLogIndex(project, getProjectStorageSystem(project));
			}
			// The single index is paired with the name it was requested under, so the wrapper
			// holds exactly one index.
			return new LogIndexesWrapper<>(PairList.from(project, index), minLogLevel);
		}

		return new LogIndexesWrapper<>(
				LogServiceUtils.getAllWorkerLogIndexes(getServiceInfo().getRootStorageSystemProvider(), false),
				minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortWorkerLog entry, PrintWriter writer) {
		writeShortWorkerLogEntry(entry, writer);
	}

	/**
	 * Write a {@link ShortWorkerLog} entry to a {@link PrintWriter}. This is a static method to make it re-usable.
	 */
	protected static void writeShortWorkerLogEntry(ShortWorkerLog entry, PrintWriter writer) {
		// The line starts with the formatted start time, while getTimestamp is printed later as
		// raw milliseconds. Like the service log, the line ends with a trailing space and no
		// newline.
		writer.print(DATE_FORMAT.format(new Date(entry.getStartTime())) + " ");
		writer.print(entry.getProjectName() + " ");
		writer.print(entry.getTriggerName() + " ");
		writer.print(entry.getTimestamp() + " ");
		writer.print(entry.getWorkerId() + " ");
		// The duration is finish time minus start time in milliseconds. For example, start 1000
		// and finish 3500 print "took 2500ms ".
		writer.print("took " + String.valueOf(entry.getFinishTime() - entry.getStartTime()) + "ms ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedWorkerLog entry, PrintWriter writer) {
		writeDetailedWorkerLogEntry(entry, writer);
	}

	/**
	 * Write a {@link DetailedWorkerLog} entry to a {@link PrintWriter}. This is a static method to make it
	 * re-usable.
	 */
	protected static void writeDetailedWorkerLogEntry(DetailedWorkerLog entry, PrintWriter writer) {
		// Each event is printed on its own line as level, processor name and message, each
		// preceded by two spaces.
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getProcessorName() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortWorkerLog entry) {
		// The analyzed commit can be null, so it is tested only when present, using its toString()
		// text.
		if (entry.getAnalyzedCommit() != null && regex.matcher(entry.getAnalyzedCommit().toString()).matches()) {
			return true;
		}
		// Every test must match the whole field. Start time is tried as raw milliseconds, while
		// the timestamp is tried as Date.toString() text.
		if (regex.matcher(Long.toString(entry.getStartTime())).matches()) {
			return true;
		}
		if (regex.matcher(new Date(entry.getTimestamp()).toString()).matches()) {
			return true;
		}
		if (regex.matcher(entry.getProjectName()).matches()) {
			return true;
		}
		if (regex.matcher(entry.getTriggerName()).matches()) {
			return true;
		}
		if (regex.matcher(entry.getWorkerId()).matches()) {
			return true;
		}
		// The duration is tested as a plain number without the "ms" suffix: "2500" matches, but
		// "2500ms" does not.
		if (regex.matcher(Long.toString(entry.getFinishTime() - entry.getStartTime())).matches()) {
			return true;
		}

		// The entry is excluded only when none of the tested fields matches in full.
		return false;
	}
}
