/*
 * Formats stored service log entries as a downloadable text log. It supplies the inherited
 * download base class with three things: the log index wrapper (filtered by minimum log level and
 * project), a one-line text form of each short entry plus an indented listing of its logging
 * events, and a regex test over the entry's fields. The detailed formatting sits in a static
 * helper so other code can print service log events the same way.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.engine.service.timestamped.ServiceShortLogService;

/**
 * Allows downloading the full service log as a file. An optional {@link ELogLevel} can be specified to write only a
 * subset of the messages.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "service-log")
@ASolmeRioServiceDoc(description = "Allows downloading the service log as a file.")
public class ServiceLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel, String project)
			throws StorageException {
		// The wrapper comes from the factory in ServiceShortLogService, built on the root storage
		// provider, rather than being assembled here; level and project are passed through
		// unchanged.
		return (LogIndexesWrapper<ShortServiceLog, DetailedServiceLog>) ServiceShortLogService.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel,
				project);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortServiceLog entry, PrintWriter writer) {
		// Every field is followed by one space and no newline is printed, so the line ends with a
		// trailing space and the line break is left to whoever writes the detailed part or the
		// next entry.
		writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		// Counts are printed as number then label, for example "2 errors 0 warnings ".
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedServiceLog entry, PrintWriter writer) {
		writeDetailedServiceLogEntry(entry, writer);
	}

	/**
	 * Write a {@link DetailedServiceLog} entry to a {@link PrintWriter}. This is a static method to make it
	 * re-usable.
	 */
	protected static void writeDetailedServiceLogEntry(DetailedServiceLog entry, PrintWriter writer) {
		// Each logging event gets its own line, and an entry without events writes nothing. The
		// two-space prefixes give output such as "  ERROR   message text", with three spaces
		// between level and message.
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			writer.print("  " + event.getLevel() + " ");
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortServiceLog entry) {
		// Each test uses matches(), so the pattern must cover the whole field rather than a
		// substring: "GET" matches the method but "GE" does not. The first field that matches ends
		// the search.
		if (regex.matcher(entry.getTarget()).matches()) {
			return true;
		}
		// The timestamp is tested as Date.toString() text, which differs from the DATE_FORMAT text
		// in the written line, so a pattern copied from the download output may not match here.
		if (regex.matcher(new Date(entry.getTimestamp()).toString()).matches()) {
			return true;
		}
		// The raw millisecond value is tried as well, so a pattern of digits can select an exact
		// timestamp.
		if (regex.matcher(Long.toString(entry.getTimestamp())).matches()) {
			return true;
		}
		if (regex.matcher(entry.getHttpMethod()).matches()) {
			return true;
		}
		// The username can be searched even though writeShortEntry does not print it.
		if (regex.matcher(entry.getUsername()).matches()) {
			return true;
		}
		if (regex.matcher(entry.getParameters()).matches()) {
			return true;
		}

		return false;
	}
}
