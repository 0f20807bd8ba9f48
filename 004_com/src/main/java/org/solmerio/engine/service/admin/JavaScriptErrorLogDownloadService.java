/*
 * Supplies the JavaScript error log to the structured download base. getLogIndex opens the
 * JavaScript error index for the requested level and project, writeShortEntry turns each entry
 * into a multi-line block, and logEntryMatchesRegex decides which entries pass the base class's
 * regex filter. Detailed entries produce no output.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.JavaScriptErrorShortLogService;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Service to allow the download of JavaScript error logs.
 */
@ASolmeRioService(id = "javascript-error-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading JavaScript errors as a file.")
public class JavaScriptErrorLogDownloadService extends
		StructuredLogDownloadServiceBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(
			ShortJavaScriptErrorLog entry, PrintWriter writer) {
		// Every field after the timestamp begins on a new line indented by one space, because "\n
		// " is used as the separator. The stacktrace and user agent each get a heading line of
		// their own.
		writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + "\n ");
		writer.print("Project Name: " + entry.getProjectName() + "\n ");
		writer.print("User: " + entry.getUser() + "\n ");
		writer.print("URL: " + entry.getUrl() + "\n ");
		writer.print("Stacktrace: \n" + entry.getStacktrace() + "\n");
		// The block ends right after the browser string without a trailing newline.
		writer.print("User Agent: \n" + entry.getBrowser());
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(
			DetailedJavaScriptErrorLog entry, PrintWriter writer) {
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		// The unchecked cast types the wrapper with the JavaScript error entry classes that the
		// rest of this class works with.
		return (LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>) JavaScriptErrorShortLogService
				.createIndexWrapper(getServiceInfo()
						.getRootStorageSystemProvider(), minLogLevel,
						project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex,
			ShortJavaScriptErrorLog entry) {
		// Tries in order the user, the Date.toString timestamp, the raw millisecond timestamp, the
		// project, the URL, the error message and the browser, returning on the first full match;
		// the stacktrace is not searched.
		if (regex.matcher(entry.getUser()).matches()) {
			return true;
		}

		if (regex.matcher(new Date(entry.getTimestamp()).toString()).matches()) {
			return true;
		}

		if (regex.matcher(Long.toString(entry.getTimestamp())).matches()) {
			return true;
		}

		if (regex.matcher(entry.getProjectName()).matches()) {
			return true;
		}

		if (regex.matcher(entry.getUrl()).matches()) {
			return true;
		}

		if (regex.matcher(entry.getErrorMessage()).matches()) {
			return true;
		}

		if (regex.matcher(entry.getBrowser()).matches()) {
			return true;
		}

		return false;
	}
}
