/*
 * Implements the shared GET flow that downloads a log as a plain-text file. process reads the
 * filter parameters, and getEntriesAsString asks the subclass for an index wrapper, collects
 * entries, and writes a filter header followed by the entries through the subclass's writeEntries.
 * With no limit, time bound or regex, everything is fetched in one call. Otherwise getEntries
 * widens a time window backwards from the end until enough entries exist, then filters, sorts and
 * truncates them. Subclasses supply the index, the writing and the regex matching, and share
 * DATE_FORMAT.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class that allows the download of an underlying log as a file.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file.", description = "Retrieves the log")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(name = "max-results", description = "The maximum number of log entries to retrieve. It is highly "
				+ "recommended to set this parameter. If the result list is too large, "
				+ "the list is truncated at the end (if newestEntriesFirst is true, "
				+ "then the oldest entries are truncated).", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "project", description = "The project to retrieve the log entries for."
				+ " May be empty or 'All Projects' to retrieve all projects.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "from", description = "Timestamp for the first entry in the result list. Default is 0.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "to", description = "Timestamp for the last entry in the result list. Default is Long.MAX_VALUE.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "newestEntriesFirst", description = "Indicates whether entries should be sorted with the newest or oldest timestamp first. Default is true.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "entryFilteringRegex", description = "Regex used to filter log entries (default is to include all)", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "includeMatches", description = "Whether matches with the regex should be included or not (default is true)", required = false) })
public abstract class LogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> extends
        SolmeRioServiceBase {

	/** Name of parameter for the project */
	static final String PROJECT_PARAMETER = "project";

	/** Name of parameter for the maximum number of results */
	static final String MAX_RESULTS_PARAMETER = "max-results";

	/** The initial time interval we consider to look for log entries. */
	private static final long DEFAULT_START_INTERVAL = 1000L;

	/**
	 * If given, this parameter allows us to restrict the start of the log
	 * entries to be returned.
	 */
	public static final String START_TIMESTAMP_PARAMETER = "from";

	/**
	 * If given, this parameter allows us to restrict the end of the log
	 * entries to be returned.
	 */
	public static final String END_TIMESTAMP_PARAMETER = "to";

	/**
	 * Indicates whether entries should be returned with the newest or the
	 * oldest timestamp first.
	 */
	public static final String NEWEST_ENTRIES_FIRST = "newestEntriesFirst";

	/**
	 * Allows to filter out not relevant entries.
	 */
	public static final String LOG_ENTRY_FILTER_REGEX = "entryFilteringRegex";

	/**
	 * Indicates whether entries matching the regex are included or excluded.
	 */
	public static final String INCLUDE_REGEX_MATCHING_LOG_ENTRIES = "includeMatches";

	/** Date format used for item timestamps. */
	protected final static DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss") {
		// SimpleDateFormat keeps mutable internal state, so format and parse are synchronized to
		// let this single static instance serve concurrent requests.
		@Override
		public synchronized StringBuffer format(Date date,
				StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}
	};

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {

		// The permission check runs before any parameter is read or any storage is touched.
		getPermissions().checkViewSystemStatus();

		ELogLevel minLogLevel = LogServiceUtils.getMinLogLevel(query);
		String project = LogServiceUtils.getProject(query);
		// -1 is the default meaning no limit, and later code treats any negative value as
		// unlimited.
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, -1);
		// Negative start values are clamped to 0, so start is never below 0; end is taken as
		// given.
		long start = Math.max(
				query.getLongParameter(START_TIMESTAMP_PARAMETER, 0), 0);
		long end = query.getLongParameter(END_TIMESTAMP_PARAMETER,
				Long.MAX_VALUE);
		boolean newestEntriesFirst = query.getBooleanParameter(
				NEWEST_ENTRIES_FIRST, true);
		// When this is null or empty, no regex filtering happens, because every later check uses
		// StringUtils.isEmpty.
		String logEntryFilterRegex = query
				.getStringParameter(LOG_ENTRY_FILTER_REGEX);
		boolean includeMatchingEntries = query.getBooleanParameter(
				INCLUDE_REGEX_MATCHING_LOG_ENTRIES, true);

		String resultString = getEntriesAsString(minLogLevel, project,
				maxResults, start, end, newestEntriesFirst,
				logEntryFilterRegex, includeMatchingEntries);

		// The text is sent as plain MIME with a file-download header, so clients receive it as a
		// file.
		return new HttpResult(EMimeType.PLAIN, resultString,
				HttpResult.getFileDownloadHeader());
	}

	/** Generates the log entries and returns them as single String */
	public String getEntriesAsString(ELogLevel minLogLevel, String project,
			int maxResults, long start, long end, boolean newestEntriesFirst,
			String logEntryFilterRegex, boolean includeRegexMatches)
			throws StorageException {

		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = getLogIndex(
				minLogLevel, project);

		List<SHORT_LOG_ENTRY> logEntries;
		// The fast path needs all four defaults. It returns entries in the order the wrapper gives
		// them, without the sort and truncation used on the other path.
		if (maxResults == -1 && start == 0 && end == Long.MAX_VALUE
				&& StringUtils.isEmpty(logEntryFilterRegex)) {
			// very simple case, we can simply return everything
			logEntries = new ArrayList<SHORT_LOG_ENTRY>(
					getAllLogEntriesBetween(0, Long.MAX_VALUE,
							newestEntriesFirst, index));
		} else {
			// more complicated case, return subset
			end = Math.min(Instant.now().toEpochMilli(), end);
			// Before this call, end is capped at the current time, so the default Long.MAX_VALUE
			// becomes now and the backward search starts from the present.
			logEntries = getEntries(index, maxResults, start, end,
					newestEntriesFirst, logEntryFilterRegex,
					includeRegexMatches);
		}

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		// The header records the filters actually applied, including the capped end, ahead of the
		// entries.
		writer.print(printFiltersToCommentLine(maxResults, start, end,
				newestEntriesFirst, logEntryFilterRegex, includeRegexMatches));
		writeEntries(index, writer, logEntries);
		writer.flush();

		return out.toString();
	}

	/** Finds the relevant log entries to return. */
	private List<SHORT_LOG_ENTRY> getEntries(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			int maxResults, long start, long end, boolean newestEntriesFirst,
			String logEntryFilterRegex, boolean includeRegexMatches)
			throws StorageException {
		// The window starts 1000 ms wide, ending at end, and doubles each round as it moves back.
		// For example, with end=10000 and start=0 the windows are 9000–10000, 7000–9000,
		// 3000–7000, and finally 0–3000 after clamping to start.
		long interval = DEFAULT_START_INTERVAL;

		// first try getting enough results in a closed time interval
		long upper = end;
		long lower = Math.max(start, upper - interval);

		Pattern entryMatchingPattern;

		if (!StringUtils.isEmpty(logEntryFilterRegex)) {
			// Matching ignores case. An invalid regex makes Pattern.compile throw
			// PatternSyntaxException before any entries are read.
			entryMatchingPattern = Pattern.compile(logEntryFilterRegex,
					Pattern.CASE_INSENSITIVE);
		} else {
			entryMatchingPattern = null;
		}
		List<SHORT_LOG_ENTRY> result = new ArrayList<SHORT_LOG_ENTRY>(
				getAllLogEntriesBetween(lower, upper, newestEntriesFirst,
						index));

		// Widening stops once maxResults entries are collected or the window reaches start; a
		// negative maxResults keeps going back to start. The count is taken before regex
		// filtering, so filtering can leave fewer than maxResults entries.
		while ((maxResults < 0 || result.size() < maxResults)
				&& lower > start) {
			upper = lower;

			interval *= 2;
			lower = Math.max(start, lower - interval);
			result.addAll(getAllLogEntriesBetween(lower, upper,
					newestEntriesFirst, index));
		}

		if (!StringUtils.isEmpty(logEntryFilterRegex)) {
			// An entry is kept when its match result equals includeRegexMatches. With true only
			// matching entries remain, and with false only non-matching ones remain.
			result = CollectionUtils.filter(result,
					entry -> includeRegexMatches == logEntryMatchesRegex(
							entryMatchingPattern, entry));
		}

		return sortAndTruncateResult(result, newestEntriesFirst, maxResults);
	}

	// Delegates to the wrapper with the ordering flag. getEntries re-sorts the combined windows
	// afterwards.
	private List<SHORT_LOG_ENTRY> getAllLogEntriesBetween(long lowerTimestamp,
			long upperTimestamp, boolean newestEntriesFirst,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {
		return index.getEntries(lowerTimestamp, upperTimestamp,
				newestEntriesFirst);
	}

	private List<SHORT_LOG_ENTRY> sortAndTruncateResult(
			List<SHORT_LOG_ENTRY> result, boolean newestEntriesFirst,
			int maxResults) {
		// Uses the entries' natural ordering, reversed when the newest entries should come first.
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}

		Collections.sort(result, entryComparator);

		// A negative maxResults skips truncation. Otherwise the first maxResults entries after
		// sorting are kept, as a subList view; for example, 5 entries with maxResults=3 keep the
		// first three in sorted order.
		if (maxResults >= 0 && result.size() > maxResults) {
			result = result.subList(0, maxResults);
		}
		return result;
	}

	/** Writes entries to writer.*/
	protected abstract void writeEntries(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries)
					throws StorageException;

	/** Returns the log index for the given minimum log level and project. */
	protected abstract LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException;

	/** Tests if a fitting log entry matches the given regex. */
	protected abstract boolean logEntryMatchesRegex(Pattern regex,
			SHORT_LOG_ENTRY entry);

	// Builds the single header line. A negative maximum is shown as "unlimited", both bounds
	// appear as Date.toString text and as raw milliseconds, and a null regex is printed as "null"
	// by string concatenation.
	private static String printFiltersToCommentLine(int maxResults, long start,
			long end, boolean newestEntriesFirst, String regex,
			boolean included) {
		String sorting;
		if (newestEntriesFirst) {
			sorting = "newest first";
		} else {
			sorting = "oldest first";
		}
		String stringInclude;
		if (included) {
			stringInclude = "included";
		} else {
			stringInclude = "excluded";
		}

		String maxResultsString = String.valueOf(maxResults);
		if (maxResults < 0) {
			maxResultsString = "unlimited";
		}

		return "Filters: " + "Max results: " + maxResultsString
				+ " start date " + new Date(start).toString()
				+ " (timestamp " + start + ") " + " oldest date: "
				+ new Date(end).toString() + " (timestamp " + end
				+ ") Sorting: " + sorting + " Regex: " + regex
				+ " (Matching entries are " + stringInclude + ")\n";
	}
}
