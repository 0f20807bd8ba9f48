/*
 * Serves the short JavaScript error log. It selects one project's JavaScript error index, the
 * global index for the maintenance project, or all such indexes when no project is given. A short
 * entry passes the regex filter on its user, URL, browser or stack trace. A detailed entry passes
 * when any of its logging events matches by message or processor name. The static
 * createIndexWrapper holds the index choice so it can be reused without an instance.
 */
package org.solmerio.engine.service.timestamped;

import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class is responsible for retrieving and filtering from indexes containing
 * log details for JavaScript errors.
 */
@ASolmeRioService(id = "javascript-error-short-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short javascript error log.")
public class JavaScriptErrorShortLogService
		extends ShortLogServiceBase<ShortJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<? extends ShortJavaScriptErrorLog, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean entryIsFilteredByRegex(ShortJavaScriptErrorLog entry, Pattern filterPattern) {
		// User must match the whole pattern, while URL, browser and stack trace match on any
		// substring. Pattern Chrome keeps any browser string containing Chrome, but pattern adm
		// keeps user adm and not admin.
		return filterPattern.matcher(entry.getUser()).matches() ||
				filterPattern.matcher(entry.getUrl()).find() ||
				filterPattern.matcher(entry.getBrowser()).find() ||
				filterPattern.matcher(entry.getStacktrace()).find();
	}

	/**
	 * Creates a LogIndexWrapper for the global and project JavaScript error indexes.
	 */
	public static LogIndexesWrapper<? extends ShortJavaScriptErrorLog, ? extends DetailedLogEntryBase> createIndexWrapper(
			IStorageSystemProvider rootStorageSystemProvider, ELogLevel minLogLevel, String project) throws StorageException {

		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> logIndex;
			// The maintenance marker selects the global JavaScript error index.
			if ("##maintenance##".equals(project)) {
				logIndex = LogServiceUtils.getGlobalJavaScriptErrorLogIndex(rootStorageSystemProvider);
			} else {
				logIndex = LogServiceUtils.getProjectJavaScriptErrorLogIndex(rootStorageSystemProvider, project);
			}

			// Wraps one index keyed by the project string as given.
			return new LogIndexesWrapper<>(PairList.from(project, logIndex), minLogLevel);
		}

		// With an empty project, every index returned by getAllJavaScriptErrorLogIndexes is
		// wrapped at the requested minimum level.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllJavaScriptErrorLogIndexes(rootStorageSystemProvider),
				minLogLevel);
	}

	/** {@inheritDoc} Performs the filtering on a detailed JavaScript error log. */
	@Override
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase detailedJavascriptErrorLog,
			Pattern filterPattern) {
		boolean filtered = false;

		// A missing detailed log counts as not matching rather than failing.
		if (detailedJavascriptErrorLog == null) {
			return filtered;
		}

		// Once filtered is true, the || short-circuit skips further matcher calls, though the loop
		// still visits the remaining events. The result is true if any event matches.
		for (LoggingEventTransport loggingEventTransport : detailedJavascriptErrorLog.getLoggingEvents()) {
			// Message matches on a substring, but processor name only on the whole pattern.
			filtered = filtered
					|| filterPattern.matcher(loggingEventTransport.getMessage()).find()
					|| filterPattern.matcher(loggingEventTransport.getProcessorName()).matches();
		}
		return filtered;
	}
}
