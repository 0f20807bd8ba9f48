package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the base class for all services that retrieve log entries. It provides
 * methods for retrieval and manipulation of the data.
 */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of log entries between two given timestamps.")
@ASolmeRioServiceMethodDocs({
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a list of entries sorted by timestamp (ascending)", description = "Returns the entries selected by the given parameters."),
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string success", description = "Deletes all entries in log index.") })
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
	@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "project", description = "The project to retrieve the log entries for. May be empty or 'All Projects' to retrieve all projects.", required = false),
	@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ShortLogServiceBase.START_PARAMETER, description = "Timestamp for the first entry in the result list. ", required = true),
	@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ShortLogServiceBase.END_PARAMETER, description = "Timestamp for the last entry in the result list. ", required = true),
	@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ShortLogServiceBase.MAX_RESULTS_PARAMETER, description = "Maximal number of entries returned.", required = true),
	@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ShortLogServiceBase.FREQUENCIES_PARAMETER, description = "If parameter this is true, the service returns the frequencies instead of actual logs.", required = false),
	@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ShortLogServiceBase.REGEX_PARAMETER, description = "If parameter this is set, the service returns logs whose content match the regex.", required = false) })
public abstract class ShortLogServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase> extends SolmeRioServiceBase {

	/** Retrieve all log entries starting from this time point. */
	public static final String START_PARAMETER = "from";

	/** Retrieve all log entries up to this time point. */
	public static final String END_PARAMETER = "to";

	/** Maximum number of results for log messages. */
	public static final String MAX_RESULTS_PARAMETER = "max-results";

	/** Whether to return frequencies instead of logs and their messages. */
	public static final String FREQUENCIES_PARAMETER = "frequencies";

	/** Whether to return only logs that match the regex. */
	public static final String REGEX_PARAMETER = "regex";

	// If true, keep entries matching the regex; if false, keep only entries that do not match.
	public static final String INCLUDE_MATCHES_PARAMETER = "include-matches";

	// If true, the regex is also applied to each entry's detailed log.
	public static final String SEARCH_DETAILED_LOGS_PARAMETER = "search-detailed-logs";

	/** Used internally. Minimal log level. */
	protected ELogLevel minLogLevel = ELogLevel.INFO;

	/** Project name for which to retrieve log entries, may be {@code null} if all projects are selected. */
	protected String project = null;

	// Set on each GET request and read later through shouldFilterDetailedLogs().
	private boolean searchDetailedLogs = false;

	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any read or delete.
		getPermissions().checkViewSystemStatus();
		minLogLevel = LogServiceUtils.getMinLogLevel(query);
		project = LogServiceUtils.getProject(query);

		if (query.getMethod() == EHttpMethod.DELETE) {
			// Viewing the system status does not allow deleting its logs.
			getPermissions().checkAccessAdministrativeServices();
			// Deletes only the index chosen by min-severity and project. The time, count and regex
			// parameters do not apply here.
			getIndex(minLogLevel, project).deleteAllEntries();
			return createSuccessResult();
		}

		query.checkMethod(EHttpMethod.GET);
		if (query.getBooleanParameter(FREQUENCIES_PARAMETER)) {
			// Frequencies ignore the time range, max-results and regex parameters.
			return serializeObjectToHttp(processFrequenciesQuery(), query);
		}
		return serializeObjectToHttp(processGetQuery(query), query);
	}

	/** Called for request if only frequencies are required. */
	protected List<ProjectLogLevelFrequencies> processFrequenciesQuery() throws StorageException {
		return obtainFrequencies(getIndex());
	}

	/** Returns the log level frequencies for projects for log index */
	protected static List<ProjectLogLevelFrequencies> obtainFrequencies(LogIndexesWrapper<?, ?> index)
			throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		PairList<String, LogIndexBase<?, ?>> allProjectsAndIndexes = index.getAllProjectsAndIndexes();
		// Produces one frequency entry per project index; entries are not merged here.
		for (int i = 0; i < allProjectsAndIndexes.size(); ++i) {
			LogIndexBase<?, ?> projectIndex = allProjectsAndIndexes.getSecond(i);

			int[] frequencies = projectIndex.getLogLevelFrequencies();

			String projectId = allProjectsAndIndexes.getFirst(i);
			// Maps the internal maintenance id to a readable name.
			if ("##maintenance##".equals(projectId)) {
				projectId = "Maintenance Jobs";
			}

			result.add(new ProjectLogLevelFrequencies(projectId, frequencies));
		}
		return result;
	}

	/** Called for GET requests. */
	private List<? extends SHORT_LOG_ENTRY> processGetQuery(HttpQuery query) throws ServiceException, StorageException {
		query.requireParameter(MAX_RESULTS_PARAMETER);
		// The parameter is required just above, so the default of 100 is only a fallback.
		int numResults = query.getIntParameter(MAX_RESULTS_PARAMETER, 100);

		query.requireParameter(START_PARAMETER);
		long start = query.getLongParameter(START_PARAMETER, -1);
		query.requireParameter(END_PARAMETER);
		long end = query.getLongParameter(END_PARAMETER, -1);
		// Stored on the instance because the filter step reads it through an overridable method.
		searchDetailedLogs = query.getBooleanParameter(SEARCH_DETAILED_LOGS_PARAMETER);

		return obtainEntriesBetween(getIndex(), numResults, start, end, query.getStringParameter(REGEX_PARAMETER),
				query.getBooleanParameter(INCLUDE_MATCHES_PARAMETER));
	}

	/**
	 * Returns the log entries of the given {@link LogIndexBase}s between
	 * 'startTimestamp' and 'endTimestamp'. If 'regexFilter' is not empty,
	 * returns only log messages that match the regex.
	 */
	private List<SHORT_LOG_ENTRY> obtainEntriesBetween(LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ?> index,
			int numResults, long startTimestamp, long endTimestamp, String regexFilter, boolean includeMatches)
			throws StorageException {
		// If from is after to, the caller wants the newest entries first. The bounds are swapped
		// so the index always gets an ascending range. For example, from=500 and to=100 reads
		// 100..500, sorts descending and keeps the newest max-results entries.
		boolean newToOld = startTimestamp > endTimestamp;
		if (newToOld) {
			long cachedTimestamp = startTimestamp;
			startTimestamp = endTimestamp;
			endTimestamp = cachedTimestamp;
		}
		// Copied into a mutable list because it is filtered and sorted afterwards.
		List<SHORT_LOG_ENTRY> result = new ArrayList<>(index.getEntries(startTimestamp, endTimestamp, false));

		// A null or empty regex means no filtering.
		if (!StringUtils.isEmpty(regexFilter)) {
			result = filterEntriesByRegex(index, result, regexFilter, includeMatches);
		}

		return sortAndTruncateResult(result, numResults, newToOld);
	}

	/**
	 * Returns only logs that match the filter regex if includeMatches, and
	 * all logs that don't match if not includeMatches.
	 */
	private List<SHORT_LOG_ENTRY> filterEntriesByRegex(LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ?> index,
			List<SHORT_LOG_ENTRY> result, String regexFilter, boolean includeMatches) throws StorageException {
		List<SHORT_LOG_ENTRY> filteredResult = new ArrayList<>();
		// Matching ignores case. An invalid regex makes Pattern.compile throw
		// PatternSyntaxException.
		Pattern filterPattern = Pattern.compile(regexFilter, Pattern.CASE_INSENSITIVE);
		Map<Long, DetailedLogEntryBase> detailedLogs = CollectionUtils.emptyMap();

		// All detailed logs are fetched once, keyed by timestamp. Entries with the same timestamp
		// share a single map slot, and the last one fetched wins.
		if (shouldFilterDetailedLogs()) {
			detailedLogs = getDetailedLogs(index, result);
		}

		for (SHORT_LOG_ENTRY entry : result) {
			boolean filtered = entryIsFilteredByRegex(entry, filterPattern);
			if (shouldFilterDetailedLogs()) {
				// The detailed log is checked only if the short entry did not match already.
				filtered = filtered
						|| isDetailedLogFilteredByRegex(detailedLogs.get(entry.getTimestamp()), filterPattern);
			}

			// Comparing with includeMatches covers both keep-matches and keep-non-matches in one
			// test.
			if (filtered == includeMatches) {
				// filtered  includeMatches  result
				// ---------------------------------
				// true      true            add
				// true      false           drop
				// false     true            drop
				// false     false           add
				filteredResult.add(entry);
			}
		}
		return filteredResult;
	}

	/**
	 * Checks whether given Detailed Log Entry is filtered by regex.
	 * Overridden in subclasses that use detailed log entries.
	 */
	protected boolean isDetailedLogFilteredByRegex(DetailedLogEntryBase detailedLogEntry, Pattern filterPattern) {
		// Defaults to false for services without detailed logs.
		return false;
	}

	/** Creates a map of timestamps to retrieved detailed logs. */
	private Map<Long, DetailedLogEntryBase> getDetailedLogs(LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ?> index,
			List<SHORT_LOG_ENTRY> entries) throws StorageException {
		Map<Long, DetailedLogEntryBase> timestampsToLogs = new HashMap<>();
		for (SHORT_LOG_ENTRY entry : entries) {
			long timestamp = entry.getTimestamp();
			timestampsToLogs.put(timestamp, index.getDetailedLog(timestamp));
		}
		return timestampsToLogs;
	}

	/** Returns whether detailed log messages should be searched. False unless requested by the query. */
	protected boolean shouldFilterDetailedLogs() {
		return searchDetailedLogs;
	}

	/** Returns whether the entry matches the filter pattern, without considering detailed logs. */
	protected abstract boolean entryIsFilteredByRegex(SHORT_LOG_ENTRY entry, Pattern filterPattern)
			throws StorageException;

	/** Filters an entry that is a {@link ShortWorkerLog} by worker id, trigger name and analyzed commit. */
	protected static boolean filterShortWorkerLog(ShortLogEntryBase entry, Pattern filterPattern) {
		// Callers must pass a ShortWorkerLog; any other entry type throws ClassCastException.
		ShortWorkerLog shortWorkerLog = (ShortWorkerLog) entry;

		// find() matches anywhere in the text, so a pattern "abc" matches worker id "xabcx".
		boolean filtered = (filterPattern.matcher(shortWorkerLog.getWorkerId()).find()
				|| filterPattern.matcher(shortWorkerLog.getTriggerName()).find());

		CommitDescriptor analyzedCommit = shortWorkerLog.getAnalyzedCommit();
		if (analyzedCommit != null) {
			// A commit with timestamp 1234 on branch "main" is matched as the text "1234@main".
			String analyzedCommitText = String.valueOf(analyzedCommit.getTimestamp()) + "@"
					+ analyzedCommit.getBranchName();
			return filtered || filterPattern.matcher(analyzedCommitText).find();
		}

		// An entry without a commit matches only if the pattern text, lower-cased, is exactly
		// "none". "NONE" matches; "non" or "none.*" does not.
		return filtered || filterPattern.pattern().toLowerCase().equals(NO_COMMIT_FILTER_STRING);
	}

	/** String representing logs without an {@link CommitDescriptor}. */
	protected static final String NO_COMMIT_FILTER_STRING = "none";

	/** Sorts by timestamp (descending if preserveNewer) and truncates the result to numResults entries. */
	private static <T extends TimestampedObjectBase> List<T> sortAndTruncateResult(List<T> result, int numResults,
			boolean preserveNewer) {

		if (preserveNewer) {
			// Descending by the entries' natural order, so truncation below keeps the newest
			// entries.
			Collections.sort(result, Collections.reverseOrder());
		} else {
			Collections.sort(result);
		}

		// Truncating after sorting keeps the oldest entries in ascending mode and the newest in
		// descending mode. A max-results of 0 yields an empty list, a negative one keeps all entries.
		if (numResults >= 0 && result.size() > numResults) {
			result = result.subList(0, numResults);
		}
		// Copies the result so it does not stay a view backed by the full list.
		return new ArrayList<>(result);
	}

	/** Returns the index to be used. */
	private LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex()
			throws StorageException {
		// Uses the level and project set by the current call to process.
		return getIndex(minLogLevel, project);
	}

	/** Returns the concrete index to be used. */
	protected abstract LogIndexesWrapper<? extends SHORT_LOG_ENTRY, ? extends DetailedLogEntryBase> getIndex(
			ELogLevel logLevel, String projectName) throws StorageException;

	/** Returns frequency matrix for a project. */
	public static class ProjectLogLevelFrequencies {

		/** Project name. */
		public final String project;

		/** The frequency of the info level. */
		public final int info;

		/** The frequency of the warn level. */
		public final int warn;

		/** The frequency of the error level. */
		public final int error;

		/** The constructor. */
		public ProjectLogLevelFrequencies(String project, int[] frequencies) {
			this.project = project;
			// The array is indexed by EIndexLogLevel ordinal and must have slots for INFO, WARN
			// and ERROR.
			this.info = frequencies[LogIndexBase.EIndexLogLevel.INFO.ordinal()];
			this.warn = frequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
			this.error = frequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		}

		/** Constructor that directly assigns the values of the three frequencies. */
		private ProjectLogLevelFrequencies(String project, int info, int warn, int error) {
			this.project = project;
			this.info = info;
			this.warn = warn;
			this.error = error;
		}

		/**
		 * Merges two Project Log Level Frequencies objects.
		 * Note that the project name of the two objects must be identical.
		 */
		public static ProjectLogLevelFrequencies merge(ProjectLogLevelFrequencies frequency1,
				ProjectLogLevelFrequencies frequency2) {
			// Both frequencies must name the same project. Counts are summed per level, for
			// example info 3 and 4 become 7.
			CCSMAssert.isTrue(frequency1.project.equals(frequency2.project), "Frequencies must match!");

			return new ProjectLogLevelFrequencies(frequency1.project, frequency1.info + frequency2.info,
					frequency1.warn + frequency2.warn, frequency1.error + frequency2.error);
		}
	}
}
