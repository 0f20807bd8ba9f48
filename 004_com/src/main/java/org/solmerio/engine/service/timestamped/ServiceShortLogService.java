/*
 * Serves the short service log of server requests. It selects one project's service log index, the
 * global one for the maintenance project, or all service log indexes when no project is given.
 * Short entries pass the regex filter on HTTP method, target, username or parameters. Detailed
 * entries pass when any logging event message contains a match. createIndexWrapper is static and
 * public, so the same selection is available without an instance.
 */
package org.solmerio.engine.service.timestamped;

import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class is responsible for retrieving and filtering from indexes containing log
 * details for solmerio-server services.
 */
@ASolmeRioService(id = "service-short-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short service log.")
public class ServiceShortLogService
		extends ShortLogServiceBase<ShortServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<? extends ShortServiceLog, ? extends DetailedServiceLog> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {
		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean entryIsFilteredByRegex(ShortServiceLog entry, Pattern filterPattern) {
		// Method, target and username need a whole match, while parameters need only a substring.
		// Pattern POST keeps method POST, and pattern id=7 keeps parameters containing id=7
		// anywhere.
		return filterPattern.matcher(entry.getHttpMethod()).matches() ||
				filterPattern.matcher(entry.getTarget()).matches() ||
				filterPattern.matcher(entry.getUsername()).matches() ||
				filterPattern.matcher(entry.getParameters()).find();
	}

	/**
	 * Creates a LogIndexWrapper for the global and project service log indexes.
	 */
	public static LogIndexesWrapper<? extends ShortServiceLog, ? extends DetailedServiceLog> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLogLevel, String project) throws StorageException {
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<ShortServiceLog, DetailedServiceLog> logIndex;
			// The maintenance marker selects the global service log index.
			if ("##maintenance##".equals(project)) {
				logIndex = LogServiceUtils.getGlobalServiceLogIndex(storageSystemProvider);
			} else {
				logIndex = LogServiceUtils.getProjectServiceLogIndex(storageSystemProvider, project);
			}

			// One index, keyed by the project string as given.
			return new LogIndexesWrapper<>(PairList.from(project, logIndex), minLogLevel);
		}

		// With an empty project, every index from getAllServiceLogIndexes is wrapped at the
		// requested minimum level.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllServiceLogIndexes(storageSystemProvider), minLogLevel);
	}

	/** {@inheritDoc} Performs the filtering on a detailed log. */
	@Override
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase detailedServiceLog, Pattern filterPattern) {
		boolean filtered = false;

		// A null detailed log is treated as not matching.
		if (detailedServiceLog == null) {
			return filtered;
		}

		// Only event messages are searched, unlike the JavaScript error log, which also checks
		// processor names. After the first hit, the || short-circuit skips further matching.
		for (LoggingEventTransport loggingEventTransport : detailedServiceLog.getLoggingEvents()) {
			filtered = filtered
					|| filterPattern.matcher(loggingEventTransport.getMessage()).find();
		}

		return filtered;
	}
}
