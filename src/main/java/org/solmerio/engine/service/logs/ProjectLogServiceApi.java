package org.solmerio.engine.service.logs;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * REST API of the logs of one kind (e.g. worker logs) of a project: short logs
 * (all, warnings, errors), detailed logs, frequencies, downloads and deletion.
 * 
 * @param <SHORT_LOG_ENTRY>
 *            the type of the short log entries.
 * @param <DETAILED_LOG_ENTRY>
 *            the type of the detailed log entries.
 */
public interface ProjectLogServiceApi<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/** Name of the path parameter holding the project. */
	String PROJECT_PARAMETER = "project";

	/** Name of the query parameter limiting the size of downloads. */
	String MAX_CHARS_PARAMETER = "max-chars";

	/** Default size limit of downloads in characters. */
	String DEFAULT_MAX_CHARS = "10000000";

	/** Returns the short logs of all levels. */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<SHORT_LOG_ENTRY> getAllShortLogs(@PathParam(PROJECT_PARAMETER) String project,
			@BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the short logs with at least level warn. */
	@GET
	@Path("warnings")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<SHORT_LOG_ENTRY> getShortLogsWarnings(@PathParam(PROJECT_PARAMETER) String project,
			@BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the short logs with level error. */
	@GET
	@Path("errors")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<SHORT_LOG_ENTRY> getShortLogsErrors(@PathParam(PROJECT_PARAMETER) String project,
			@BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the detailed log with the given timestamp. */
	@GET
	@Path("{timestamp: \\d+}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	DETAILED_LOG_ENTRY getDetailedLog(@PathParam(PROJECT_PARAMETER) String project,
			@PathParam("timestamp") long timestamp) throws StorageException;

	/** Returns the number of log entries per level. */
	@GET
	@Path("frequencies")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<ProjectLogLevelFrequencies> getLogFrequencies(@PathParam(PROJECT_PARAMETER) String project)
			throws StorageException;

	/** Returns a file download of the logs of all levels. */
	@GET
	@Path("download")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	Response downloadLog(@PathParam(PROJECT_PARAMETER) String project, @BeanParam LogFilteringParams params,
			@QueryParam(MAX_CHARS_PARAMETER) @DefaultValue(DEFAULT_MAX_CHARS) int maxChars) throws StorageException;

	/** Returns a file download of the logs with at least level warn. */
	@GET
	@Path("download/warnings")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	Response downloadWarningsLog(@PathParam(PROJECT_PARAMETER) String project, @BeanParam LogFilteringParams params,
			@QueryParam(MAX_CHARS_PARAMETER) @DefaultValue(DEFAULT_MAX_CHARS) int maxChars) throws StorageException;

	/** Returns a file download of the logs with level error. */
	@GET
	@Path("download/errors")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	Response downloadErrorsLog(@PathParam(PROJECT_PARAMETER) String project, @BeanParam LogFilteringParams params,
			@QueryParam(MAX_CHARS_PARAMETER) @DefaultValue(DEFAULT_MAX_CHARS) int maxChars) throws StorageException;

	/** Deletes all log entries. */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.EDIT)
	void deleteAllLogs(@PathParam(PROJECT_PARAMETER) String project) throws StorageException;
}
