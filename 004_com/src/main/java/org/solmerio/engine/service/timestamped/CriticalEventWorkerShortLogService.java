/*
 * Serves the short critical worker event log. It chooses one project's worker critical event
 * index, the global one for the maintenance project, or the set from getAllWorkerLogIndexes when
 * no project is given. Regex filtering is handed to filterShortWorkerLog. createIndexWrapper is
 * static and public, which lets CriticalEventShortLogService build the worker wrapper when it
 * merges frequencies.
 */
package org.solmerio.engine.service.timestamped;

import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Lists entries of the short critical worker event log */
@ASolmeRioService(id = "critical-event-worker-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event worker log.")
public class CriticalEventWorkerShortLogService
		extends ShortLogServiceBase<ShortLogEntryBase> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {

		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean entryIsFilteredByRegex(ShortLogEntryBase entry, Pattern filterPattern) {
		// Matching rules come entirely from filterShortWorkerLog, unlike the field-by-field checks
		// in the other short log services.
		return filterShortWorkerLog(entry, filterPattern);
	}

	/** {@inheritDoc} Critical events currently have no detailed log */
	@Override
	protected boolean shouldFilterDetailedLogs() {
		return false;
	}

	/**
	 * Creates a LogIndexWrapper for the global and project worker critical
	 * event log indexes.
	 */
	public static LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLogLevel, String project) throws StorageException {

		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<?, ?> logIndex;
			// Maintenance is detected through SchedulingConstants.isMaintenance rather than by
			// comparing against a string literal.
			if (SchedulingConstants.isMaintenance(project)) {
				logIndex = LogServiceUtils.getGlobalCriticalEventWorkerLogIndex(storageSystemProvider);
			} else {
				logIndex = LogServiceUtils.getProjectCriticalEventWorkerLogIndex(storageSystemProvider, project);
			}
			// The single index is keyed by the project string as received.
			return new LogIndexesWrapper<>(PairList.from(project, logIndex), minLogLevel);
		}

		// With an empty project, every index from getAllWorkerLogIndexes(storageSystemProvider,
		// true) is wrapped at the requested minimum level.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllWorkerLogIndexes(storageSystemProvider, true), minLogLevel);
	}

}
