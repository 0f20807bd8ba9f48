package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Builds Polarion (Lucene) work item queries from clauses joined with {@link #and()}, e.g.
 * <code>(document.folder:"Specs" AND document.id:("Req1")) AND updated:[20240101 TO *]</code>.
 */
public class PolarionQueryBuilder {

	/** The query clause that matches no work item. */
	private static final String MATCH_NOTHING = "id:\"\"";

	/** The day format of dates in queries (Polarion compares dates at day granularity). */
	private static final String DATE_FORMAT = "yyyyMMdd";

	/** The query built so far. */
	private final StringBuilder query = new StringBuilder();

	/**
	 * Restricts the query to work items in the given documents, given as document (module) ids per folder (space).
	 */
	public PolarionQueryBuilder withModuleIds(Map<String, Set<String>> moduleIdsPerFolder) {
		List<String> folderClauses = new ArrayList<>();
		for (Map.Entry<String, Set<String>> entry : moduleIdsPerFolder.entrySet()) {
			folderClauses.add("(document.folder:" + quote(entry.getKey()) + " AND document.id:("
					+ quoteAll(entry.getValue()) + "))");
		}
		if (folderClauses.isEmpty()) {
			query.append(MATCH_NOTHING);
		} else {
			query.append("(").append(String.join(" OR ", folderClauses)).append(")");
		}
		return this;
	}

	/** Joins the clause before with the one after. */
	public PolarionQueryBuilder and() {
		query.append(" AND ");
		return this;
	}

	/** Restricts the query to work items updated on or after the day of the given timestamp (ms, UTC). */
	public PolarionQueryBuilder updatedAfter(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		query.append("updated:[").append(format.format(new Date(timestamp))).append(" TO *]");
		return this;
	}

	/** Restricts the query to the work items with the given ids. */
	public PolarionQueryBuilder withWorkItemIds(Set<String> workItemIds) {
		if (workItemIds.isEmpty()) {
			query.append(MATCH_NOTHING);
		} else {
			query.append("id:(").append(quoteAll(workItemIds)).append(")");
		}
		return this;
	}

	/** Returns the query. */
	public String build() {
		return query.toString();
	}

	/** Quotes the given values (sorted, for a stable query) and joins them with spaces. */
	private static String quoteAll(Collection<String> values) {
		return new TreeSet<>(values).stream().map(PolarionQueryBuilder::quote).collect(Collectors.joining(" "));
	}

	/** Quotes the given value as a query term. */
	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
