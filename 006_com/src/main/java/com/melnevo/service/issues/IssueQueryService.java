package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.supercsv.io.CsvListWriter;

/**
 * This is the core of the internal index queries. It takes a {@link
 * #QUERY_PARAMETER} and will then execute this query using {@link
 * IssueMetricQueryUtils}. The index items are issues in this service. More
 * specifically, the {@link MelnevoIssue}s are returned.
 */
@ASolmeRioService(id = "issue-query/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Performs query against the issue index.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "QueryResult", description = "Returns the "
				+ "size and list of issues for the query."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "QueryResult", description = "Returns the "
				+ "size and list of issues for the query that match the provided list of requested ids if given") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueQueryService.QUERY_PARAMETER, description = "The query", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.START_INDEX_PARAMETER, description = "If this "
				+ "parameter is given, the issues returned will start from this index (0 based), i.e. the first "
				+ "'start' issues in the list will be skipped."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueQueryService.INCLUDE_TREND_PARAMETER, description = "If this "
				+ "is set to true, the trend will be included as well."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueQueryService.OUTPUT_TYPE_PARAMETER, description = "The "
				+ "output type ('default' for charts and others, 'csv' for CSV export)."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.SORT_FIELD_PARAMETER, description = "The field name by which to sort issues"),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.SORT_ORDER_PARAMETER, description = "Parameter that specifies sorting order."
				+ " Possible values: ascending, descending"), })
public class IssueQueryService extends IssueServiceBase {

	/** Query parameter name */
	public static final String QUERY_PARAMETER = "query";

	/** Parameter to trigger output of the trend */
	public static final String INCLUDE_TREND_PARAMETER = "trend";

	/** Parameter for the output type (normal, CSV) */
	public static final String OUTPUT_TYPE_PARAMETER = "outputType";

	/** Constant for the parameter value for the default output format */
	private static final String OUTPUT_TYPE_DEFAULT_PARAMETER_VALUE = "default";

	/** Constant for the parameter value for CSV output */
	private static final String OUTPUT_TYPE_CSV_PARAMETER_VALUE = "csv";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The start time is taken before the permission checks, so the reported query time covers
		// the whole request, including index reads and user resolution.
		long start = System.nanoTime();

		// This rejects unauthorized readers, methods other than GET or POST, and a missing query
		// parameter before any storage is read.
		checkInitialRequirements(query);

		String queryString = query.getStringParameter(QUERY_PARAMETER, "");

		// CSV export contains only the trend, so CSV mode forces the trend to be computed even
		// without the trend parameter.
		boolean trendCsvExportMode = isTrendCsvExportMode(query);
		boolean includeTrend = query.getBooleanParameter(INCLUDE_TREND_PARAMETER) || trendCsvExportMode;

		List<String> issueIds;
		// An empty query string runs no query. It lists every key of the project's issue index in
		// index order, while query results are sorted.
		if (!queryString.isEmpty()) {
			try {
				// Parse and compile errors become a 400 response carrying the error position, so
				// the client can highlight the faulty part of the query.
				issueIds = querySortedIds(queryString);
			} catch (QueryParsingException exception) {
				return getHttpResultError(getFailureFromParsingException(exception, queryString), query);
			} catch (QueryCompilationException exception) {
				return getHttpResultError(getFailureFromCompilationException(exception, queryString), query);
			}
		} else {
			IssueIndex projectIndex = openProjectIndex(IssueIndex.class, null);
			issueIds = projectIndex.getAllKeys();
		}
		// For GET this sorts and paginates issueIds. For POST the issues come from the ids in the
		// request body, and issueIds only supplies the result size.
		List<MelnevoIssue> issues = getIssuesByIdAndSorted(query, issueIds);

		// The trend uses the same query string. It is null when not requested, which leaves the
		// trend lists of the result empty.
		PairList<Long, Double> trend = getTrend(queryString, includeTrend);

		// CSV mode returns here, so the issues loaded above are never user-resolved or serialized.
		if (trendCsvExportMode) {
			return getCsvHttpResult(trend);
		}
		List<UserResolvedMelnevoIssue> userResolvedIssues = getUserResolvedIssues(issues);

		double queryTime = getQueryTime(start);
		// The result size is the number of matching ids, not the page size. For example, 250
		// matches with max 100 give resultSize 250 and 100 issues.
		return serializeObjectToHttp(new QueryResult(issueIds.size(), userResolvedIssues, trend, queryTime), query);
	}

	/**
	 * Checks if the current service has been called with the required set of
	 * parameters
	 */
	private void checkInitialRequirements(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		query.requireParameter(QUERY_PARAMETER);
	}

	/** Checks if the trend should be exported as CSV */
	private static boolean isTrendCsvExportMode(HttpQuery query) {
		String parameter = query.getStringParameter(OUTPUT_TYPE_PARAMETER, OUTPUT_TYPE_DEFAULT_PARAMETER_VALUE);

		return OUTPUT_TYPE_CSV_PARAMETER_VALUE.equals(parameter);
	}

	/** Returns a CSV output for the trend data */
	private HttpResult getCsvHttpResult(PairList<Long, Double> trend)
			throws InternalServiceException, StorageException {
		// The file name is prefixed with the project id, so the download reads
		// "<projectId>-issue-query-result.csv".
		return CsvServiceUtils.createCsvHttpResult(getServiceInfo().getProjectId() +
						"-issue-query-result.csv",
				csvListWriter -> sendIssueTrendDataToCsvWriter(trend, csvListWriter));
	}

	/** If {@code includeTrend} is set, executes the trend query and returns the result */
	private PairList<Long, Double> getTrend(String queryString,
											boolean includeTrend)
			throws StorageException, BadRequestException {
		PairList<Long, Double> trend;
		if (includeTrend) {
			// The time range from 0 to Long.MAX_VALUE - 1 spans all stored history.
			trend = IssueMetricQueryUtils.getIssueTrend(getProjectStorageSystem(), getGlobalStorageSystem(),
					queryString, 0, Long.MAX_VALUE - 1, getUser());
		} else {
			trend = null;
		}
		return trend;
	}

	/** Resolve the user names on the issues */
	private List<UserResolvedMelnevoIssue> getUserResolvedIssues(List<MelnevoIssue> issues)
			throws StorageException {
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return CollectionUtils.map(issues, issue -> new UserResolvedMelnevoIssue(issue, userAliasLookup));
	}

	/** Computes the duration since {@code start} in seconds. */
	private static double getQueryTime(long start) {
		// This converts nanoseconds to seconds, so 1,500,000,000 ns gives 1.5.
		return (System.nanoTime() - start) / 1e9;
	}

	/** Converts the {@link QueryParsingException} to a {@link QueryParserFailure} */
	private static QueryParserFailure getFailureFromParsingException(QueryParsingException exception,
																	 String queryString) {
		Integer startPosition = null;
		Integer endPosition = null;

		// Positions are set only when the parser reports a token. Otherwise both stay null and the
		// client has nothing to highlight.
		if (exception.getToken().isPresent()) {
			startPosition = exception.getToken().get().getPosition();
			String text = exception.getToken().get().getText();
			// The end position is exclusive. A token "foo" at position 7 gives the range 7 to 10.
			endPosition = startPosition + text.length();
		}

		return new QueryParserFailure(exception.getMessage(), startPosition, endPosition, queryString);
	}

	/** Converts the {@link QueryCompilationException} to a {@link QueryParserFailure} */
	private static QueryParserFailure getFailureFromCompilationException(QueryCompilationException exception,
																		 String queryString) {
		String text = exception.getText();
		// The first occurrence of the failing text in the query is used, so an identical earlier
		// substring is highlighted instead of a later one.
		Integer startPosition = queryString.indexOf(text);
		Integer endPosition = startPosition + text.length();

		return new QueryParserFailure(exception.getMessage(), startPosition, endPosition, queryString);
	}

	/** Builds a {@link HttpResult} with an error HTTP status (400) */
	private HttpResult getHttpResultError(QueryParserFailure queryParserFailure, HttpQuery query) {
		// The response body is the serialized failure, so the client gets the message and
		// positions together with status 400.
		return serializeObjectToHttp(queryParserFailure, query).createWithStatusCode(400);
	}

	/** Executes the {@code queryString} and returns the sorted ids of the matching issues */
	private List<String> querySortedIds(String queryString)
			throws StorageException, QueryParsingException, QueryCompilationException {
		List<String> issueIds = IssueMetricQueryUtils
				.runIssueQueryNow(queryString, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Sorting gives a stable default order for pagination when no sort field is requested.
		return CollectionUtils.sort(issueIds);
	}

	/** Write the trend to CSV */
	private static void sendIssueTrendDataToCsvWriter(PairList<Long, Double> trendList,
													  CsvListWriter csvListWriter) throws IOException {
		csvListWriter.writeHeader("date", "issue-count");

		// A new formatter is made per call because SimpleDateFormat keeps mutable state and must
		// not be shared between threads.
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

		for (Pair<Long, Double> entry : trendList) {
			// The timestamp is passed as a Long, which the formatter reads as epoch milliseconds.
			// The count is truncated to an int, so 12.0 is written as 12.
			csvListWriter.write(dateOnlyFormat.format(entry.getFirst()), entry.getSecond().intValue());
		}
	}

	/** Holds properties for your error message */
	@ExportToJavaScript
	public static class QueryParserFailure {

		/** the error message that is shown */
		@JsonProperty("message")
		private final String message;

		/** the character you should start highlighting from */
		@JsonProperty("startPosition")
		private final Integer startPosition;

		/** the character you should end highlighting with */
		@JsonProperty("endPosition")
		private final Integer endPosition;

		/**
		 * the original query (you can use this query to underline the error
		 * message)
		 */
		@JsonProperty("query")
		private final String query;

		/** Constructor */
		public QueryParserFailure(String message, Integer startPosition, Integer endPosition, String query) {
			// Both positions may be null when the failure has no known location in the query.
			this.message = message;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			this.query = query;
		}

	}

	/**
	 * Wrapper class that contains all the of issue properties that can be used
	 * by the front-end.
	 */
	@ExportToJavaScript
	public static class ShallowIssue {

		/** Getter property */
		@JsonProperty("id")
		private final String id;

		/** Getter property */
		@JsonProperty("subject")
		private final String subject;

		/** Getter property */
		@JsonProperty("url")
		@ExportAsType("string|goog.soy.data.SanitizedUri")
		private final String url;

		/** Getter property */
		@JsonProperty("assignee")
		private final String assignee;

		/** Getter property */
		@JsonProperty("status")
		private final String status;

		/** Getter property */
		@JsonProperty("resolvedAssignee")
		private final User resolvedAssignee;

		/** Constructor */
		public ShallowIssue(UserResolvedMelnevoIssue issue) {
			// Only these fields reach the front end. Other issue properties are dropped from the
			// query result.
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.url = issue.getUrl();
			this.assignee = issue.getAssignee();
			this.status = issue.getStatus();
			this.resolvedAssignee = issue.getResolvedAssignee();
		}

	}

	/**
	 * This class contains all the query results that are serialized and sent to
	 * the client.
	 */
	@ExportToJavaScript
	public static class QueryResult {

		/**
		 * Getter property for the total count matching {@link
		 * #QUERY_PARAMETER}. This count may be bigger than the maximum number
		 * of issue contained in the result.
		 */
		@JsonProperty("resultSize")
		private final int resultSize;

		/**
		 * Getter property for the issues contained in the result.
		 */
		@JsonProperty("issues")
		private final List<ShallowIssue> issues = new ArrayList<>();

		/**
		 * Getter property for time-stamps of all individual data points of the
		 * trend.
		 */
		@JsonProperty("trendTimestamps")
		private final List<Long> trendTimestamps = new ArrayList<>();

		/**
		 * Getter property for values of all individual data points of the
		 * trend.
		 */
		@JsonProperty("trendValues")
		private final List<Double> trendValues = new ArrayList<>();

		/** Getter property for query duration in seconds */
		@JsonProperty("queryTime")
		private final double queryTime;

		/** Constructor */
		private QueryResult(int resultSize, List<UserResolvedMelnevoIssue> issues, PairList<Long, Double> trend,
							double queryTime) {
			this.resultSize = resultSize;
			this.issues.addAll(CollectionUtils.map(issues, ShallowIssue::new));
			// The trend is split into two parallel lists with matching indices. A null trend
			// leaves both lists empty.
			if (trend != null) {
				for (int i = 0; i < trend.size(); i++) {
					this.trendTimestamps.add(trend.getFirst(i));
					this.trendValues.add(trend.getSecond(i));
				}
			}
			this.queryTime = queryTime;
		}

	}

}
