/*
 * Serves the short critical event log. It picks one of three index sets: one project's critical
 * event index, the global index for the maintenance project, or every critical event index when no
 * project is given. Entries are filtered by a regex over their request and message fields.
 * Frequency queries combine the base class counts with counts from the worker critical event
 * indexes, which CriticalEventWorkerShortLogService.createIndexWrapper builds. mergeFrequencies
 * then joins the two lists per project.
 */
package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns critical events in log index. */
@ASolmeRioService(id = "critical-event-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event service log.")
public class CriticalEventShortLogService
		extends ShortLogServiceBase<ShortLogEntryBase> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel minLogLevel, String project) throws StorageException {

		// Index choice lives in the static createIndexWrapper, so the same project rules apply
		// here and wherever the wrapper is built directly.
		return createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean entryIsFilteredByRegex(ShortLogEntryBase entry, Pattern filterPattern) {
		// The cast assumes each entry from these indexes is a ShortCriticalEventLog; any other
		// subtype raises ClassCastException.
		ShortCriticalEventLog shortCriticalEventLog = (ShortCriticalEventLog) entry;
		// Method, username and target must match the whole pattern, while message and parameters
		// only need a substring hit. Pattern GET keeps an entry with method GET but not one whose
		// target is /GET/x, and pattern timeout keeps a message containing read timeout.
		return filterPattern.matcher(shortCriticalEventLog.getHttpMethod()).matches() ||
				filterPattern.matcher(shortCriticalEventLog.getUsername()).matches() ||
				filterPattern.matcher(shortCriticalEventLog.getTarget()).matches() ||
				filterPattern.matcher(shortCriticalEventLog.getEventMessage()).find() ||
				filterPattern.matcher(shortCriticalEventLog.getParameters()).find();
	}

	/** {@inheritDoc} Critical events currently have no detailed log */
	@Override
	protected boolean shouldFilterDetailedLogs() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ProjectLogLevelFrequencies> processFrequenciesQuery() throws StorageException {
		// These are the counts from this service's own critical event indexes, as computed by the
		// base class.
		List<ProjectLogLevelFrequencies> serviceFrequencies = super.processFrequenciesQuery();

		// Worker counts use the same minLogLevel and project, so both lists cover the same scope
		// before merging.
		List<ProjectLogLevelFrequencies> workerFrequencies = obtainFrequencies(
				CriticalEventWorkerShortLogService.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(),
						minLogLevel, project));

		return mergeFrequencies(serviceFrequencies, workerFrequencies);
	}

	/**
	 * Merges two lists, the second from the worker log, into one containing the
	 * values of all projects. Projects contained in both lists get their
	 * frequencies merged.
	 */
	private static List<ProjectLogLevelFrequencies> mergeFrequencies(
			List<ProjectLogLevelFrequencies> serviceFrequencies, List<ProjectLogLevelFrequencies> workerFrequencies) {
		// Collectors.toMap throws IllegalStateException if the worker list holds the same project
		// twice.
		Map<String, ProjectLogLevelFrequencies> workerFrequenciesByProject = workerFrequencies.stream()
				.collect(Collectors.toMap(f -> f.project, f -> f));

		List<ProjectLogLevelFrequencies> result = new ArrayList<>();

		for (ProjectLogLevelFrequencies frequency : serviceFrequencies) {
			// remove both fetches the matching worker entry and marks it as consumed, so the
			// second loop skips projects that are already merged.
			ProjectLogLevelFrequencies otherFrequency = workerFrequenciesByProject.remove(frequency.project);
			if (otherFrequency == null) {
				result.add(frequency);
			} else {
				result.add(ProjectLogLevelFrequencies.merge(frequency, otherFrequency));
			}
		}

		// This walks the original worker list rather than the map, so worker-only projects keep
		// their worker order. For example, service [A, B] and worker [B, C] give [A, merged B, C].
		for (ProjectLogLevelFrequencies frequency : workerFrequencies) {
			if (workerFrequenciesByProject.containsKey(frequency.project)) {
				result.add(frequency);
			}
		}

		return result;
	}

	/**
	 * Creates a LogIndexWrapper for the global and project critical event log
	 * indexes.
	 */
	public static LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> createIndexWrapper(
			IStorageSystemProvider storageSystemProvider, ELogLevel minLogLevel, String project) throws StorageException {

		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<?, ?> logIndex;

			// The maintenance project maps to the global critical event index instead of a
			// per-project one.
			if ("##maintenance##".equals(project)) {
				logIndex = LogServiceUtils.getGlobalCriticalEventLogIndex(storageSystemProvider);
			} else {
				logIndex = LogServiceUtils.getProjectCriticalEventLogIndex(storageSystemProvider, project);
			}

			// The single index is keyed by the project string as given, including the maintenance
			// marker.
			return new LogIndexesWrapper<>(PairList.from(project, logIndex), minLogLevel);
		}

		// An empty project means no narrowing: every index returned by
		// getAllCriticalEventLogIndexes is wrapped at the requested minimum level.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllCriticalEventLogIndexes(storageSystemProvider),
				minLogLevel);
	}

}
