package org.solmerio.engine.service.logs;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.DetailedWorkerLogIndex;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.LimitedWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Util class for commonly needed operations when accessing the admin REST
 * Service for requesting log information from the dashboard UI.
 * <p>
 * For this class we sometimes use function arguments to (avoid) redundancy when
 * accessing the different types of log indexes. This could be done using a
 * separate strategy interface that is passed into the calling method, but
 * calling code would still need to know exactly which accesses are hidden
 * behind the strategy.
 * <p>
 * We also used function arguments extensively to get all the types of log
 * indexes for the different endpoints. Type inference in Java would not allow
 * writing a "getLogIndex(ELogType type)", so we used a function that is
 * provided by the caller.
 */
public class LogServiceUtils {

	/** The name used for filtering all projects. */
	public static final String ALL_PROJECTS = "All Projects";
	/** The name used for filtering maintenance projects. */
	public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";
	/** The parameter to specify the minimum severity to display. */
	public static final String MIN_SEVERITY_PARAMETER = "min-severity";
	/** The parameter to specify the project of the worker job. */
	public static final String PROJECT_PARAMETER = "project";

	/**
	 * Common method for retrieving the minimum log level to filter for from the
	 * Http request.
	 */
	public static ELogLevel getMinLogLevel(HttpQuery query) throws ServiceException {
		String minSeverity = query.getStringParameter(MIN_SEVERITY_PARAMETER);
		if (minSeverity != null) {
			// Matching ignores case. An unknown value is reported as not found rather than falling
			// back to INFO.
			ELogLevel minLogLevel = EnumUtils.valueOfIgnoreCase(ELogLevel.class, minSeverity);
			if (minLogLevel == null) {
				throw new ServiceNotFoundException("Unknown log level: " + minSeverity);
			} else {
				return minLogLevel;
			}
		} else {
			// Without the parameter, INFO is the minimum level.
			return ELogLevel.INFO;
		}
	}

	/**
	 * Handles special names for referencing the different categories of worker
	 * log indexes, i.e. the project name with its translations to project IDs for
	 * project indexes and the special case of the maintenance global index.
	 * <p>
	 * If the name of the project index matches {@link #MAINTENANCE_PROJECTS}, the
	 * global index for maintenance ("##maintenance##") is returned. If
	 * {@link #ALL_PROJECTS} is matched, null is returned, to represent all project
	 * indexes. Otherwise, name will be the project ID that identifies the project
	 * index to be used.
	 */
	public static String getProject(HttpQuery query) {
		String project;
		// DELETE requests carry the project in the target, because no project parameter is read
		// for them.
		if (query.getMethod() == EHttpMethod.DELETE) {
			// for DELETE requests, the project is given as the request target
			project = query.getTarget();
		} else {
			project = query.getStringParameter(PROJECT_PARAMETER);
		}

		// The maintenance check must come before the empty/"All Projects" check. The isEmpty guard
		// keeps equals from being called on a null project.
		if (!StringUtils.isEmpty(project) && project.equals(MAINTENANCE_PROJECTS)) {
			return "##maintenance##";
		} else if (StringUtils.isEmpty(project) || project.equals(ALL_PROJECTS)) {
			project = null;
		}

		return project;
	}

	/**
	 * Checks whether we can run the query on the global index with all projects or
	 * we need to filter the global index for a specific project. This is the case
	 * if the project is equal to the maintenance log indexes or if we request logs
	 * from every project.
	 */
	public static boolean requiresGlobalLog(String projectId) {
		// A blank id made only of whitespace is also treated as a request for all projects.
		return projectId == null || projectId.trim().isEmpty()
				|| SchedulingConstants.isMaintenance(projectId);
	}

	/**
	 * Get the project log index for the specific project project from the storage
	 * layer. Should be used after extracting the project from the query parameters
	 * using {@link #getProject(HttpQuery)}. The project should not be null.
	 */
	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getProjectWorkerLogIndex(
			StorageLayer storageLayer, String project) throws StorageException {
		// Rejects null with NullPointerException, so "all projects" must be resolved to the global
		// index before calling.
		Preconditions.checkNotNull(project, "project must not be null.");

		return openProjectIndex(ProjectWorkerLogIndex.class, storageLayer, project);
	}

	/**
	 * Obtains an opened project worker log index for the project with the given
	 * name.
	 * 
	 * @param projectStorageSystem
	 *            The project storage system.
	 * @param projectName
	 *            The name of the project to obtain the opened worker log index for.
	 *        Not to be confused with the ID of the projects, which might be
	 *        different!
	 */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(SchemaAwareStorageSystem projectStorageSystem,
			String projectName) throws StorageException {
		// Rejects a null name with NullPointerException.
		Preconditions.checkNotNull(projectName, "projectName must not be null.");

		return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
	}

	/** Collects a list of all projects from the global project index. */
	public static List<ProjectInfo> getProjects(StorageLayer storageLayer) throws StorageException {
		ProjectIndex projectIndex = storageLayer.openGlobalIndex(ProjectIndex.class);
		// Projects that are being deleted or reanalyzed are left out, so the collect-all methods
		// never open their indexes.
		return projectIndex.getAllEntries().extractSecondList().stream()
				.filter(project -> !project.isDeletingOrReanalyzing()).collect(Collectors.toList());
	}

	/**
	 * Get the global log index for worker logs that applies to all projects.
	 */
	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getGlobalWorkerLogIndex(
			StorageLayer storageLayer) throws StorageException {
		return storageLayer.openGlobalIndex(WorkerLogIndex.class);
	}

	/**
	 * get worker log indexes for all projects, and the one for the maintenance project.
	 * 
	 * @throws StorageException
	 *             on inability to open either the global project index to determine
	 *             the list of projects, or on failure to open any of the project
	 *             worker log indexes.
	 */
	public static PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			StorageLayer storageLayer) throws StorageException {
		// The maintenance index is always the first pair, followed by one pair per project keyed
		// by project id, in the order getProjects returns them.
		PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();

		// collect global log index results
		result.add("##maintenance##",
				storageLayer.openGlobalIndex(WorkerLogIndex.class));

		// collect project log index entries for all projects
		for (ProjectInfo project : getProjects(storageLayer)) {
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(storageLayer, project.getId(), new CommitResolver(), false);

			result.add(project.getId(), projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null));
		}

		return result;
	}

	/**
	 * Same layout as getAllWorkerLogIndexes, for critical worker logs: the maintenance global
	 * index under "##maintenance##" first, then one index per listed project.
	 */
	public static PairList<String, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> getAllCriticalWorkerLogIndexes(
			StorageLayer storageLayer) throws StorageException {
		PairList<String, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();

		// collect global log index results
		CriticalEventWorkerLogIndex criticalEventWorkerLogIndex = storageLayer
				.openGlobalIndex(CriticalEventWorkerLogIndex.class);

		result.add("##maintenance##", criticalEventWorkerLogIndex);

		// collect project log index entries for all projects
		for (ProjectInfo project : getProjects(storageLayer)) {
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(storageLayer,
					project.getId());

			result.add(project.getId(),
					projectStorageSystem.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null));
		}

		return result;
	}

	/**
	 * Get the project log index for the specific project project from the storage
	 * layer. Should be used after extracting the project from the query parameters
	 * using {@link #getProject(HttpQuery)}. The project should not be null.
	 */
	public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(StorageLayer storageLayer,
			String projectName) throws StorageException {
		return openProjectIndex(ProjectCriticalEventLogIndex.class, storageLayer, projectName);
	}

	/**
	 * Used to retrieve the global index for short critical worker log entries from
	 * the global index in the storage layer.
	 */
	public static CriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(StorageLayer storageLayer)
			throws StorageException {
		return storageLayer.openGlobalIndex(CriticalEventWorkerLogIndex.class);
	}

	/**
	 * Opens a project storage system for the given project and then the requested index type from
	 * it; every call opens the storage system again.
	 */
	private static <T extends IProjectIndex> T openProjectIndex(Class<T> clazz, StorageLayer storageLayer,
			String projectName) throws StorageException {
		SchemaAwareStorageSystem projectStorage = IndexUtils.openProjectStorageSystem(storageLayer, projectName);
		return projectStorage.openProjectIndex(clazz, null);
	}

	/**
	 * Get the project log index for the specific project project from the storage
	 * layer. Should be used after extracting the project from the query parameters
	 * using {@link #getProject(HttpQuery)}. The project should not be null.
	 */
	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(StorageLayer storageLayer,
			String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(storageLayer, project)
				.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null);
	}

	/**
	 * Get the global log index for critical event logs from the storage layer.
	 */
	public static CriticalEventLogIndex getGlobalCriticalEventLogIndex(StorageLayer storageLayer)
			throws StorageException {
		return storageLayer.openGlobalIndex(CriticalEventLogIndex.class);
	}

	/**
	 * get critical event log indexes for all projects, and the one for the
	 * maintenance project.
	 * 
	 * @throws StorageException
	 *             on inability to open either the global project index to determine
	 *             the list of projects, or on failure to open any of the project
	 *             critical event log indexes.
	 */
	public static PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			StorageLayer storageLayer) throws StorageException {
		PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> result = new PairList<>();

		// collect global log index results
		result.add("##maintenance##", getGlobalCriticalEventLogIndex(storageLayer));

		// collect project log index entries for all projects
		for (ProjectInfo project : getProjects(storageLayer)) {
			// Each project opens its own project storage system, so a failure for any project
			// aborts the whole collection with StorageException.
			result.add(project.getId(), getProjectCriticalEventLogIndex(storageLayer, project.getId()));
		}

		return result;
	}

	/**
	 * Get the global log index for service logs from the storage layer.
	 */
	public static ServiceLogIndex getGlobalServiceLogIndex(StorageLayer storageLayer) throws StorageException {
		return storageLayer.openGlobalIndex(ServiceLogIndex.class);
	}

	/**
	 * Global JavaScript error log index, used for the maintenance entry.
	 */
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getGlobalJavaScriptErrorLogIndex(
			StorageLayer storageLayer) throws StorageException {
		return storageLayer.openGlobalIndex(JavaScriptErrorIndex.class);
	}

	/**
	 * Get the project log index for the specific project project from the storage
	 * layer. Should be used after extracting the project from the query parameters
	 * using {@link #getProject(HttpQuery)}. The project should not be null.
	 */
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getProjectJavaScriptErrorLogIndex(
			StorageLayer storageLayer, String project) throws StorageException {
		return openProjectIndex(ProjectJavaScriptErrorLogIndex.class, storageLayer, project);
	}

	/**
	 * Same layout as the other collect-all methods, for JavaScript error logs: the maintenance
	 * index first, then one per listed project.
	 */
	public static PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			StorageLayer storageLayer) throws StorageException {
		PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> result = new PairList<>();

		// collect global log index results
		result.add("##maintenance##", getGlobalJavaScriptErrorLogIndex(storageLayer));

		// collect project log index entries for all projects
		for (ProjectInfo project : LogServiceUtils.getProjects(storageLayer)) {
			result.add(project.getId(), getProjectJavaScriptErrorLogIndex(storageLayer, project.getId()));
		}

		return result;
	}

	/**
	 * Get the project log index for the specific project project from the storage
	 * layer. Should be used after extracting the project from the query parameters
	 * using {@link #getProject(HttpQuery)}. The project should not be null.
	 */
	public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getProjectServiceLogIndex(
			StorageLayer storageLayer, String project) throws StorageException {
		return openProjectIndex(ProjectServiceLogIndex.class, storageLayer, project);
	}

	/**
	 * get service log indexes for all projects, and the one for the maintenance
	 * project.
	 * 
	 * @throws StorageException
	 *             on inability to open either the global project index to determine
	 *             the list of projects, or on failure to open any of the project
	 *             service log indexes.
	 */
	public static PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			StorageLayer storageLayer) throws StorageException {
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new PairList<>();

		// collect global log index results
		result.add("##maintenance##", getGlobalServiceLogIndex(storageLayer));

		// collect project log index entries for all projects
		for (ProjectInfo project : getProjects(storageLayer)) {
			result.add(project.getId(), getProjectServiceLogIndex(storageLayer, project.getId()));
		}

		return result;
	}

	/**
	 * Determine the logged user name. If user names are anonymized, we hash the
	 * user name using the salt stored in the global meta index. If the meta index
	 * cannot be accessed, we cannot anonymize the user name. In this case, we just
	 * return "anonymous".
	 */
	public static String determineLoggedUserName(boolean includeUsername, String username, MetaIndex metaIndex) {
		if (includeUsername) {
			// The name is returned unchanged, including null.
			return username;
		} else {
			try {
				// The pseudonym is "anon-" followed by the 32 hex characters of an MD5 digest of
				// the name plus the stored salt. The same name and salt always give the same
				// pseudonym, so one user's entries stay linkable to each other.
				return "anon-" + DigestUtils.md5Hex(username + metaIndex.getUserPseudonymizationSalt());
			} catch (StorageException e) {
				// if we cannot get the pseudonymization but want to pseudonymize the
				// user name, we have no way of doing this; a fixed generic name is the
				// most generic default
				return "anonymous";
			}
		}
	}

	/**
	 * Gets the list of {@link ShortLogEntryBase} entries and sorts them according
	 * to the time frame filters and the log search filters
	 * 
	 * @param <SHORT_LOG_ENTRY>
	 *            The sub-class type of the short log entries.
	 * @param <DETAILED_LOG_ENTRY>
	 *            The sub-class type of the detailed log entries.
	 * @param params
	 *            The filtering parameters: the regex to filter on, whether matching
	 *            or non-matching entries are included, whether to also search
	 *            inside detailed logs, the start and end timestamps of the time
	 *            frame and the maximum number of results.
	 * @param index
	 *            The indexes containing the log entries as entries are read from
	 *            the indexes.
	 * @return A list of all log entries filtered by the time frame parameters and
	 *         the log search parameters. The result will have at most the maximum
	 *         number of results given in the parameters.
	 * @throws StorageException
	 *             If the log entries cannot be read.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<SHORT_LOG_ENTRY> getShortLogs(
			LogFilteringParams params, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {

		// By default, assume that the start timestamp is before the end
		// timestamp in time, and that logs should be returned in ascending order
		// This means that we start at the start timestamp, and end with the end
		// timestamp, which returns logs in ascending order.
		long startTimestamp = params.getStartTimestamp();
		long endTimestamp = params.getEndTimestamp();
		// Start after end means the caller asked for newest entries first. For example, start 5000
		// and end 1000 give true here, and the index is then queried from 1000 to 5000 with the
		// descending flag set. Equal timestamps count as ascending.
		boolean newestEntriesFirst = shouldSortByNewestEntriesFirst(startTimestamp, endTimestamp);

		if (newestEntriesFirst) {
			// Invert case if the default case does not apply
			// This means that we start at the end timestamp and end with the
			// start timestamp, which returns logs in descending order.
			startTimestamp = params.getEndTimestamp();
			endTimestamp = params.getStartTimestamp();
		}

		Optional<Predicate<SHORT_LOG_ENTRY>> includeEntryPredicate = LogServiceUtils.makeFilterPredicate(
				params.getFilterRegex(), params.isIncludeMatches(), params.isSearchDetailedLogs(), index);

		// The entries are copied into a new ArrayList so that filtering and the in-place sort
		// never touch a list owned by the index.
		List<SHORT_LOG_ENTRY> logEntries = new ArrayList<>(
				index.getEntries(startTimestamp, endTimestamp, newestEntriesFirst));

		logEntries = filterEntries(logEntries, includeEntryPredicate);

		// Truncation happens after filtering, so maxResults bounds the number of matching entries,
		// not the number read from the index.
		return sortAndTruncateResult(logEntries, params.getMaxResults(), newestEntriesFirst);

	}

	/**
	 * Create a predicate that checks whether a log short entry matches or does not
	 * match a specified regular expression. Can be used together with
	 * {@link java.util.stream.Stream#filter(Predicate)} to filter entries.
	 * 
	 * @param filterRegex
	 *            The regular expression.
	 * @param includeMatches
	 *            The matches parameter, the predicate result is flipped if this is
	 *            false. This means that depending on the value of this parameter,
	 *            the predicate is true for entries that match the regular
	 *            expression, or those that don't.
	 * @param searchDetailedLogs
	 *            Whether to check the text of the detailed log matching the short
	 *            entry to search the regular expression in all its contents, not
	 *            only in the short entry itself.
	 * @param index
	 *            The log index object to obtain the detailed logs from.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> Optional<Predicate<SHORT_LOG_ENTRY>> makeFilterPredicate(
			String filterRegex, boolean includeMatches, boolean searchDetailedLogs,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) {
		if (StringUtils.isEmpty(filterRegex)) {
			// If there is no regex, no log entries can be filtered, so
			// the optional predicate is empty
			return Optional.empty();
		}

		// Matching ignores case. An invalid regex makes compile throw PatternSyntaxException,
		// which propagates out of getShortLogs.
		Pattern filterPattern = Pattern.compile(filterRegex, Pattern.CASE_INSENSITIVE);
		return Optional.of((SHORT_LOG_ENTRY logEntry) -> {
			// Because of the short-circuit, the detailed log is loaded only when the short entry
			// itself does not match and detailed search is on, so every non-matching short entry
			// can cost one index read. Comparing the result with includeMatches turns the
			// predicate into an exclude filter when includeMatches is false.
			return (logEntry.matches(filterPattern)
					|| (searchDetailedLogs && detailedLogMatches(logEntry.getTimestamp(), filterPattern, index)))
					== includeMatches;
		});
	}

	/**
	 * Retrieves the detailed log associated with a short log entry and checks
	 * whether the corresponding detailed log's text matches a given regex pattern.
	 * 
	 * @param timestamp
	 *            The timestamp of the log to retrieve.
	 * @param pattern
	 *            The pattern to check the detailed log text against.
	 * @param index
	 *            The log index object to obtain the detailed logs from.
	 * @return True if a detailed log entry with the given timestamp exists and its
	 *         text matches the given pattern. In case of error, also returns
	 *         false.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> boolean detailedLogMatches(
			long timestamp, Pattern pattern, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) {
		try {
			// The short entry's timestamp is the only link to its detailed log, so both must share
			// the same timestamp for detailed search and export to find it.
			DETAILED_LOG_ENTRY detailedLog = index.getDetailedLog(timestamp);
			if (detailedLog == null) {
				return false;
			} else {
				return detailedLog.matches(pattern);
			}
		} catch (StorageException e) {
			// A storage failure counts as "no match". With includeMatches false, such an entry is
			// therefore kept in the result instead of being filtered out.
			return false;
		}
	}

	/**
	 * The return value indicates whether a newest-entries-first sorting should be
	 * applied, which is the case if the start timestamp lies after the end
	 * timestamp.
	 * 
	 * @param startTimestamp
	 *            The start timestamp in time and the lower bound of the search
	 *            period in the default case.
	 * @param endTimestamp
	 *            The end timestamp in time and the upper bound of the search
	 *            period in the default case.
	 * @return Returns true, if the entries should be sorted newest first, false
	 *         if they should be sorted oldest first.
	 */
	public static boolean shouldSortByNewestEntriesFirst(long startTimestamp, long endTimestamp) {
		// note that the start timestamp is the lower bound in the default case
		return startTimestamp > endTimestamp;
	}

	/**
	 * Filter a list of entries using a {@link Predicate} of
	 * {@link ShortLogEntryBase}, if it is present. Entries that do not match the
	 * predicate are not included in the result. This method operates on the
	 * short-entry variant since filtering includes checking against the detailed
	 * log text.
	 * 
	 * @param <SHORT_LOG_ENTRY>
	 *            The sub-class type of the short log entries to be filtered.
	 * @param logs
	 *            The list of entries.
	 * @param filterPredicate
	 *            The predicate that indicates which entries to keep or filter off.
	 * @return The list of entries filtered by the predicate.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase> List<SHORT_LOG_ENTRY> filterEntries(
			List<SHORT_LOG_ENTRY> logs, Optional<Predicate<SHORT_LOG_ENTRY>> filterPredicate) {
		if (!filterPredicate.isPresent()) {
			// With no predicate, the same list instance is returned rather than a copy.
			return logs;
		}

		return CollectionUtils.filter(logs, filterPredicate.get());
	}

	/**
	 * Sorts a list of entries and truncates the list at {@code maxResults}.
	 * 
	 * @param <T>
	 *            The type of log entry.
	 * @param sortNewestToTop
	 *            Whether the log shall be sorted ascending (by timestamp) or
	 *            descending.
	 * @param logEntries
	 *            The log entries to sort and truncate.
	 * @param maxResults
	 *            The maximum number of results to include.
	 * @return A newly created list that is sorted and truncated at
	 *         {@code maxResults}.
	 */
	public static <T extends TimestampedObjectBase> List<T> sortAndTruncateResult(List<T> logEntries, int maxResults,
			boolean sortNewestToTop) {
		if (sortNewestToTop) {
			// This sorts the caller's list in place and relies on the entries' natural ordering;
			// reverseOrder flips that ordering for newest first.
			Collections.sort(logEntries, Collections.reverseOrder());
		} else {
			Collections.sort(logEntries);
		}

		if (maxResults > 0 && logEntries.size() > maxResults) {
			// subList is only a view backed by the sorted list. For example, 120 entries with
			// maxResults 50 keep the first 50 after sorting, which are the newest 50 when sorting
			// newest first.
			logEntries = logEntries.subList(0, maxResults);
		}

		// do not return the original list to allow the JVM to reduce the memory
		// footprint
		// Possible for this not to have any effect
		return new ArrayList<T>(logEntries);
	}

	/*
	 * Returns the detailed log entry with a given timestamp. Throws an exception if
	 * no such log exists.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, long timestamp) throws StorageException {
		// A missing detailed log becomes a BadRequestException, which callers see as a client
		// error rather than a storage failure.
		return Optional.ofNullable(index.getDetailedLog(timestamp))
				.orElseThrow(() -> new BadRequestException(
						"Tried to load a detailed log that does not exist for timestamp " + timestamp));
	}

	/* Helper to collect log level frequencies for all projects. */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<ProjectLogLevelFrequencies> obtainFrequencies(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		// Each pair yields one frequencies row, so the result has exactly as many rows as the
		// wrapper has indexes, including the maintenance one.
		PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = index
				.getAllProjectsAndIndexes();

		for (Pair<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> pair : allProjectsAndIndexes) {
			String project = pair.getFirst();
			int[] frequencies = pair.getSecond().getLogLevelFrequencies();

			// rename the maintenance project to a more user-friendly name
			if (SchedulingConstants.isMaintenance(project)) {
				// The maintenance id is replaced with the same label that getProject maps back to
				// the maintenance index, so a label shown to the user can be sent back as the
				// project parameter.
				project = LogServiceUtils.MAINTENANCE_PROJECTS;
			}

			result.add(new ProjectLogLevelFrequencies(project, frequencies));
		}
		return result;
	}

	/**
	 * If the project is the global project, worker logs, critical event logs or
	 * service logs for maintenance jobs should be collected. Otherwise, worker,
	 * critical event or service logs for the specific project are obtained.
	 * 
	 * @param project
	 *            The project.
	 * @param storageLayer
	 *            The storage layer.
	 * @param globalIndexProvider
	 *            The method that provides the global index for the specific log
	 *            type.
	 * @param projectIndexProvider
	 *            The method that provides the project index for the specific log
	 *            type.
	 * @return The log index.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> determineIndexForProject(
			String project, StorageLayer storageLayer,
			CollectionUtils.FunctionWithException<StorageLayer, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> globalIndexProvider,
			CollectionUtils.BiFunctionWithException<StorageLayer, String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> projectIndexProvider)
			throws StorageException {
		// A null project is rejected with NullPointerException, so "all projects" must be handled
		// before this call. Only the maintenance id selects the global index; every other value is
		// passed to the project index provider.
		Preconditions.checkNotNull(project);

		if (SchedulingConstants.isMaintenance(project)) {
			return globalIndexProvider.apply(storageLayer);
		}

		return projectIndexProvider.apply(storageLayer, project);
	}

	/**
	 * Creates a REST service response for sending the log as plaintext.
	 * 
	 * @param filename
	 *            The file name to save the log to.
	 * @param params
	 *            Common filtering parameters for retrieving log entries.
	 * @param maxChars
	 *            The maximum number of characters to include in the exported log.
	 *            Set to -1 or 0 for unlimited\infinite.
	 * @param index
	 *            The log index to read the logs from.
	 * @return The service response.
	 * @throws StorageException
	 *             If the log entries cannot be read.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> Response createLogDownload(
			String filename, LogFilteringParams params, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {

		StreamingOutput streamingOutput = getStreamingLogOutputFromIndex(params, maxChars, index);

		// The ".txt" suffix is always appended, so the filename must be passed without an
		// extension.
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.TEXT_PLAIN_TYPE,
				filename + ".txt");
	}

	/**
	 * Helper for creating the streaming output of the log as a file download.
	 * 
	 * @param maxChars
	 *            The maximum number of characters to include in the exported log.
	 *            Set to -1 or 0 for unlimited\infinite.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromIndex(
			LogFilteringParams params, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		// Short entries are read and filtered before the response is built, so a StorageException
		// here surfaces before streaming starts. Detailed logs are read only later, while the body
		// is written.
		List<SHORT_LOG_ENTRY> shortEventLogs = LogServiceUtils.getShortLogs(params, index);
		return LogServiceUtils.getStreamingLogOutputFromLogEntries(shortEventLogs, index, params, maxChars);
	}

	/**
	 * Helper for creating the streaming output for a log as a file download,
	 * writing the short entries and their detailed logs through a PrintWriter for
	 * convenience.
	 * 
	 * @param maxChars
	 *            The maximum number of characters to include in the exported log.
	 *            Set to -1 or 0 for unlimited\infinite.
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromLogEntries(
			List<SHORT_LOG_ENTRY> shortEventLogs, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			LogFilteringParams params, int maxChars) {
		return output -> {
			PrintWriter writer = getPrintWriter(output, maxChars);

			// re-print the parameters used for the query
			writer.print(printFiltersToCommentLine(params.getMaxResults(), maxChars, params.getStartTimestamp(),
					params.getEndTimestamp(),
					shouldSortByNewestEntriesFirst(params.getStartTimestamp(), params.getEndTimestamp()),
					params.getFilterRegex(), params.isIncludeMatches()));

			// Each short line is followed by its detailed text on the next lines, keeping both
			// together in the export.
			for (SHORT_LOG_ENTRY entry : shortEventLogs) {
				writer.write(entry.getFormattedLogEntry());
				writer.println();

				try {
					DETAILED_LOG_ENTRY details = index.getDetailedLog(entry.getTimestamp());
					if (details == null) {
						// An entry without a detailed log is exported as its short line only.
						continue;
					}

					String formattedLogEntry = details.getFormattedLogEntry();

					// Empty detailed text is skipped, so no blank line is written for it.
					if (!StringUtils.isEmpty(formattedLogEntry)) {
						writer.write(formattedLogEntry);
						writer.println();
					}
				} catch (StorageException e) {
					// StreamingOutput.write may only throw IOException here, so storage failures
					// are wrapped. A failure aborts the download midway, after earlier entries
					// have already been written.
					throw new IOException(e);
				}
			}
			// The flush is required because the writer wraps a BufferedWriter. The writer is not
			// closed, so the output stream remains with the caller of write.
			writer.flush();
		};
	}

	/**
	 * Create a {@link PrintWriter} object around a given output stream.<br>
	 * The method will return a limited writer from {@link LimitedWriter} if the
	 * provided maxChars value is valid (i.e positive value).
	 */
	private static PrintWriter getPrintWriter(OutputStream outputStream, int maxChars) {
		// The export is always encoded as UTF-8.
		BufferedWriter internalWriter = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
		// Only a positive maxChars wraps the writer in LimitedWriter; 0 and -1 both mean no
		// character limit.
		if (maxChars > 0) {
			return new PrintWriter(new LimitedWriter(internalWriter, maxChars));
		}

		return new PrintWriter(internalWriter);
	}

	/**
	 * Returns the given parameters as a comment string to obtain an overview on how
	 * the request was constructed. Parameter values are put into an easy-to-read
	 * string.
	 */
	private static String printFiltersToCommentLine(int maxResults, int maxChars, long start, long end,
			boolean newestEntriesFirst, String regex, boolean included) {
		String sortingString;
		if (newestEntriesFirst) {
			sortingString = "newest first";
		} else {
			sortingString = "oldest first";
		}

		String includedString;
		if (included) {
			includedString = "included";
		} else {
			includedString = "excluded";
		}

		String regexString = regex + " (matching entries are " + includedString + ")";
		// An empty or null regex is shown as "none", which matches makeFilterPredicate applying no
		// filter in that case.
		if (StringUtils.isEmpty(regex)) {
			regexString = "none (all entries match)";
		}

		String maxResultsString = String.valueOf(maxResults);
		// Zero or negative maxResults is printed as "unlimited".
		if (maxResults <= 0) {
			maxResultsString = "unlimited";
		}

		String maxCharsString = String.valueOf(maxChars);
		if (maxChars <= 0) {
			maxCharsString = "unlimited";
		}

		// The dates are printed in chronological order regardless of request direction. For
		// example, start 2000 and end 1000 print 1000 first and 2000 second, while the sorting
		// string still says "newest first".
		if (start > end) {
			/*
			 * The parameters are set as if the oldest date was earliest in time. If this is
			 * not the case, display the swapped parameters in chronological order instead.
			 */
			long swap = end;
			end = start;
			start = swap;
		}

		return "Filters: Max results: " + maxResultsString + ", max characters: " + maxCharsString + ", start date "
				+ new Date(start).toString() + " (timestamp " + start + "), oldest date: " + new Date(end).toString()
				+ " (timestamp " + end + "), sorting: " + sortingString + ", regex: " + regexString + "\n";

	}

	/** Returns the global service log index. */
	public static ServiceLogIndex getGlobalServiceLogIndex(IStorageSystemProvider provider) throws StorageException {
		return openGlobalIndex(provider, ServiceLogIndex.class);
	}

	/** Returns the service log index of the project. */
	public static ProjectServiceLogIndex getProjectServiceLogIndex(IStorageSystemProvider provider, String project)
			throws StorageException {
		return openProjectIndex(provider, project, ProjectServiceLogIndex.class);
	}

	/** Returns the global and all project service log indexes by project. */
	public static PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IStorageSystemProvider provider) throws StorageException {
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new PairList<>();
		result.add("##maintenance##", getGlobalServiceLogIndex(provider));
		for (ProjectInfo project : getProjects(provider)) {
			result.add(project.getId(), getProjectServiceLogIndex(provider, project.getId()));
		}
		return result;
	}

	/** Returns the global critical event log index. */
	public static CriticalEventLogIndex getGlobalCriticalEventLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		return openGlobalIndex(provider, CriticalEventLogIndex.class);
	}

	/** Returns the critical event log index of the project. */
	public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(IStorageSystemProvider provider,
			String project) throws StorageException {
		return openProjectIndex(provider, project, ProjectCriticalEventLogIndex.class);
	}

	/** Returns the global and all project critical event log indexes by project. */
	public static PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IStorageSystemProvider provider) throws StorageException {
		PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> result = new PairList<>();
		result.add("##maintenance##", getGlobalCriticalEventLogIndex(provider));
		for (ProjectInfo project : getProjects(provider)) {
			result.add(project.getId(), getProjectCriticalEventLogIndex(provider, project.getId()));
		}
		return result;
	}

	/** Returns the global JavaScript error log index. */
	public static JavaScriptErrorIndex getGlobalJavaScriptErrorLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		return openGlobalIndex(provider, JavaScriptErrorIndex.class);
	}

	/** Returns the JavaScript error log index of the project. */
	public static ProjectJavaScriptErrorLogIndex getProjectJavaScriptErrorLogIndex(IStorageSystemProvider provider,
			String project) throws StorageException {
		return openProjectIndex(provider, project, ProjectJavaScriptErrorLogIndex.class);
	}

	/** Returns the global and all project JavaScript error log indexes by project. */
	public static PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IStorageSystemProvider provider) throws StorageException {
		PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> result = new PairList<>();
		result.add("##maintenance##", getGlobalJavaScriptErrorLogIndex(provider));
		for (ProjectInfo project : getProjects(provider)) {
			result.add(project.getId(), getProjectJavaScriptErrorLogIndex(provider, project.getId()));
		}
		return result;
	}

	/** Returns the global worker log. */
	public static DetailedWorkerLogIndex getGlobalWorkerLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(
				provider.openStorageSystem(StorageLayer.GLOBAL_PARTITION));
		return new DetailedWorkerLogIndex(storageSystem.openStoreChecked(WorkerLogIndex.INDEX_NAME, WorkerLogIndex.class,
				storageSystem, true, null));
	}

	/** Returns the worker log of the project with the given storage system. */
	public static DetailedWorkerLogIndex getProjectWorkerLogIndex(String project,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return new DetailedWorkerLogIndex(projectStorageSystem.openStoreChecked(ProjectWorkerLogIndex.INDEX_NAME,
				ProjectWorkerLogIndex.class, projectStorageSystem, true, null));
	}

	/** Returns the global critical event worker log index. */
	public static CriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(IStorageSystemProvider provider)
			throws StorageException {
		return openGlobalIndex(provider, CriticalEventWorkerLogIndex.class);
	}

	/** Returns the critical event worker log index of the project. */
	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(
			IStorageSystemProvider provider, String project) throws StorageException {
		return openProjectIndex(provider, project, ProjectCriticalEventWorkerLogIndex.class);
	}

	/**
	 * Returns the global and all project worker log indexes by project: those
	 * of the critical events only if requested, otherwise those of all worker
	 * logs.
	 */
	public static PairList<String, LogIndexBase<? extends ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IStorageSystemProvider provider, boolean criticalEventsOnly) throws StorageException {
		PairList<String, LogIndexBase<? extends ShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();
		if (criticalEventsOnly) {
			result.add("##maintenance##", getGlobalCriticalEventWorkerLogIndex(provider));
		} else {
			result.add("##maintenance##", openGlobalIndex(provider, WorkerLogIndex.class));
		}
		for (ProjectInfo project : getProjects(provider)) {
			if (criticalEventsOnly) {
				result.add(project.getId(), getProjectCriticalEventWorkerLogIndex(provider, project.getId()));
			} else {
				result.add(project.getId(), openProjectIndex(provider, project.getId(), ProjectWorkerLogIndex.class));
			}
		}
		return result;
	}

	/** Returns the projects that are neither being deleted nor reanalyzed. */
	private static List<ProjectInfo> getProjects(IStorageSystemProvider provider) throws StorageException {
		return openGlobalIndex(provider, ProjectIndex.class).getAllEntries().extractSecondList().stream()
				.filter(project -> !project.isDeletingOrReanalyzing()).collect(Collectors.toList());
	}

	/** Opens a global index from the storage system of the global partition. */
	private static <T extends IGlobalIndex> T openGlobalIndex(IStorageSystemProvider provider, Class<T> indexClass)
			throws StorageException {
		return new SchemaAwareStorageSystem(provider.openStorageSystem(StorageLayer.GLOBAL_PARTITION))
				.openGlobalIndex(indexClass, null);
	}

	/** Opens a project index from the storage system of the project. */
	private static <T extends IProjectIndex> T openProjectIndex(IStorageSystemProvider provider, String project,
			Class<T> indexClass) throws StorageException {
		return new SchemaAwareStorageSystem(provider.openStorageSystem(project)).openProjectIndex(indexClass, null);
	}
}
