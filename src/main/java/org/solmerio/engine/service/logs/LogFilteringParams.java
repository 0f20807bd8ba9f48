package org.solmerio.engine.service.logs;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * The query parameters that select log entries: the time range (newest entries
 * first if the start lies after the end), a regular expression and the maximal
 * number of results.
 */
public class LogFilteringParams {

	/** The start of the time range. */
	@QueryParam("from")
	@DefaultValue("0")
	private long startTimestamp;

	/** The end of the time range. */
	@QueryParam("to")
	@DefaultValue("9223372036854775807")
	private long endTimestamp;

	/** The regular expression the entries must (or must not) match; may be empty. */
	@QueryParam("regex")
	private String filterRegex;

	/** Whether entries matching the regex are kept (otherwise those not matching). */
	@QueryParam("include-matches")
	@DefaultValue("true")
	private boolean includeMatches;

	/** Whether the regex is also applied to the detailed logs. */
	@QueryParam("search-detailed-logs")
	@DefaultValue("false")
	private boolean searchDetailedLogs;

	/** The maximal number of results. */
	@QueryParam("max-results")
	@DefaultValue("1000")
	private int maxResults;

	/** Returns the start of the time range. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the end of the time range. */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	/** Returns the regular expression the entries must (or must not) match; may be empty. */
	public String getFilterRegex() {
		return filterRegex;
	}

	/** Returns whether entries matching the regex are kept. */
	public boolean isIncludeMatches() {
		return includeMatches;
	}

	/** Returns whether the regex is also applied to the detailed logs. */
	public boolean isSearchDetailedLogs() {
		return searchDetailedLogs;
	}

	/** Returns the maximal number of results. */
	public int getMaxResults() {
		return maxResults;
	}
}
