/*
 * Serves a project's worker logs over REST: every endpoint opens the worker log indexes through
 * openWorkerLogIndexes with a minimum log level and hands the resulting wrapper to a
 * LogServiceUtils helper for listing, detail lookup, frequency counting, download or deletion. The
 * listing and download endpoints differ from each other only in that level, INFO, WARN or ERROR,
 * while detail lookup, frequencies and deletion open at INFO. No state is kept between calls; the
 * indexes are reopened on every request from the service info's storage layer.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Log API providing worker log information of a project for the logging
 * page.
 */
@Path("api/projects/{project}/logs/worker")
public class WorkerLogProjectLogService extends ApiBase implements
		ProjectLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = "Logging")
	public List<ShortWorkerLog> getAllShortLogs(String project, LogFilteringParams params) throws StorageException {
		// Opens at INFO so the list is not narrowed to warnings or errors; any further filtering
		// comes from params.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker log warnings and errors", description = "Returns a list of all worker short logs that have at least WARN priority.", tags = "Logging")
	public List<ShortWorkerLog> getShortLogsWarnings(String project, @BeanParam LogFilteringParams params) throws StorageException {
		// Same path as getAllShortLogs except the wrapper is built with a WARN minimum level.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker log errors", description = "Returns a list of all worker short logs that have at least ERROR priority.", tags = "Logging")
	public List<ShortWorkerLog> getShortLogsErrors(String project, @BeanParam LogFilteringParams params) throws StorageException {
		// Same path again, with ERROR as the minimum level.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = "Logging")
	public DetailedWorkerLog getDetailedLog(String project, long timestamp) throws StorageException {
		// The timestamp is the key for the single entry; the INFO level keeps the lookup from
		// being narrowed to warnings or errors.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = "Logging")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project) throws StorageException {
		// Uses the INFO-level wrapper, as getAllShortLogs does, so the counts are not restricted
		// to warnings or errors.
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	/**
	 * Returns the matching worker logs as a file download, opened at INFO, with maxChars passed
	 * through unchanged to createLogDownload.
	 */
	@Override
	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = "Logging")
	public Response downloadLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// The export name is the same for all three download endpoints; only the minimum level
		// differs between them.
		return LogServiceUtils.createLogDownload("MelnevoWorkerLogExport", params, maxChars,
				openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	/**
	 * Download limited to entries of at least WARN level.
	 */
	@Override
	@Operation(summary = "Download worker log warning and errors", description = "Returns a file download of all worker logs that have at least WARN priority.", tags = "Logging")
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoWorkerLogExport", params, maxChars,
				openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	/**
	 * Download limited to entries of ERROR level.
	 */
	@Override
	@Operation(summary = "Download worker log errors", description = "Returns a file download of all worker logs that have at least ERROR priority.", tags = "Logging")
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoWorkerLogExport", params, maxChars,
				openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete worker logs", description = "Deletes all worker log entries.", tags = "Logging")
	public void deleteAllLogs(String project) throws StorageException {
		// Deletion goes through the same wrapper type the reads use, opened at INFO.
		openWorkerLogIndexes(ELogLevel.INFO, project).deleteAllEntries();
	}

	/** Opens the worker log indexes for the given project */
	private LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(ELogLevel minLogLevel, final String project) throws StorageException {
		// determineIndexForProject receives both a global worker log index getter and a
		// per-project one; the lambda casts its two arguments to StorageLayer and String before
		// calling getProjectWorkerLogIndex. The returned index is paired with the project name in
		// a single-entry PairList and wrapped together with minLogLevel.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils.determineIndexForProject(project,
				getServiceInfo().getStorageLayer(),
				LogServiceUtils::getGlobalWorkerLogIndex,
				(storageLayer, projectId) -> LogServiceUtils.getProjectWorkerLogIndex((StorageLayer) storageLayer,
						(String) projectId))), minLogLevel);
	}

}
