package com.melnevo.service.issues;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class with shared functionality for all issue services. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.START_INDEX_PARAMETER,
				description = "If this parameter is given, the issues returned will"
						+ " start from this index (0 based), i.e. the first 'start' issues in the list will be "
						+ "skipped."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.MAX_RESULTS_PARAMETER,
				description = "The maximal number of issues to return. May be 0 to return no issues or -1 to return all"
						+ " issues.") })
public abstract class IssueServiceBase extends SolmeRioServiceBase {

	/** Parameter for the index of the first issue to return for pagination. */
	public static final String START_INDEX_PARAMETER = "start";

	/** Parameter for the number of issues to return for pagination. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/** The default number of results returned for pagination. */
	private static final int MAX_RESULTS_DEFAULT = 100;

	protected static final String SORT_FIELD_PARAMETER = "sortBy";

	protected static final String SORT_ORDER_PARAMETER = "sortOrder";

	private static final String[] SORT_FIELDS = { "issue-id", "subject" };

	// The lazy prefix captures the first run of digits, so "ABC-42x7" yields 42.
	private static final Pattern ISSUE_NUMBER_PATTERN = Pattern.compile(".*?(\\d+).*?");

	/**
	 * For GET requests, sorts the given issues and restricts them to the number
	 * configured in {@link #MAX_RESULTS_PARAMETER} starting from
	 * {@link #START_INDEX_PARAMETER}. Otherwise, returns the issues whose ids are
	 * given as comma-separated list in the request content.
	 */
	protected List<MelnevoIssue> getIssuesByIdAndSorted(HttpQuery query, List<String> issueIds) throws StorageException, BadRequestException {
		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);

		if (query.getMethod() == EHttpMethod.GET) {
			return getIssuesFromGetRequest(query, issueIds, historyIndex);
		} else {
			// A POST body holds comma-separated ids. Quotes are stripped, so "A-1","A-2" yields
			//
			String content = query.getContent().trim();
			content = content.replace("\"", "");
			String[] idsList = content.split(",");
			return CollectionUtils.mapWithException(Arrays.asList(idsList), historyIndex::getById);
		}
	}

	private static List<MelnevoIssue> getIssuesFromGetRequest(HttpQuery query, List<String> issueIds, IssueHistoryIndex historyIndex) throws BadRequestException, StorageException {
		int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);
		if (startIndex < 0) {
			throw new BadRequestException("Parameter '" + START_INDEX_PARAMETER + "' must not be negative.");
		}
		// A start index at or beyond the end returns an empty list before any issue is loaded.
		if (startIndex >= issueIds.size()) {
			return Collections.emptyList();
		}
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_RESULTS_DEFAULT);
		// A negative max returns all issues, while 0 returns none.
		if (maxResults < 0) {
			maxResults = issueIds.size();
		}
		// All issues are loaded and sorted before slicing, so the sort order spans the full list
		// and not only the page.
		List<MelnevoIssue> issues = CollectionUtils.mapWithException(issueIds, historyIndex::getById);
		sortIssues(query, issues);
		// The end is clamped to the list size. With 250 ids, start 200 and max 100, issues 200 to
		// 249 are returned.
		return issues.subList(startIndex, Math.min(issueIds.size(), startIndex + maxResults));
	}

	private static void sortIssues(HttpQuery query, List<MelnevoIssue> issues) {
		String sortField = query.getStringParameter(SORT_FIELD_PARAMETER);
		// A missing or unknown sort field keeps the incoming order.
		if (sortField == null || !CollectionUtils.asHashSet(SORT_FIELDS).contains(sortField)) {
			return;
		}
		String sortOrder = query.getStringParameter(SORT_ORDER_PARAMETER);
		// Ids compare by their numeric part, so "P-12" sorts before "P-100".
		Comparator<MelnevoIssue> comparator = (firstIssue, secondIssue) -> {
			Optional<Long> firstIssueNumber = getNumberFromIssueId(firstIssue.getId());
			Optional<Long> secondIssueNumber = getNumberFromIssueId(secondIssue.getId());
			if (firstIssueNumber.isPresent() && secondIssueNumber.isPresent()) {
				return firstIssueNumber.get().compareTo(secondIssueNumber.get());
			}
			if (firstIssueNumber.isPresent()) {
				// Sort all id-based elements before id-less elements
				return -1;
			}
			if (secondIssueNumber.isPresent()) {
				// Sort all id-based elements before id-less elements
				return 1;
			}
			return firstIssue.getId().compareTo(secondIssue.getId());
		};
		// Sorting by subject replaces the id comparator and ignores case.
		if (sortField.equals(SORT_FIELDS[1])) {
			comparator = Comparator.comparing(issue -> issue.getSubject().toLowerCase());
		}
		// Only "descending" reverses the order. Any other value, or none, sorts ascending.
		if (sortOrder != null && sortOrder.equals("descending")) {
			comparator = comparator.reversed();
		}
		issues.sort(comparator);
	}

	/** Extracts the number from the given id with a regular expression */
	private static Optional<Long> getNumberFromIssueId(String id) {
		// A null or empty id has no number and is sorted after ids that have one.
		if (id == null || id.isEmpty()) {
			return Optional.empty();
		}
		Matcher matcher = ISSUE_NUMBER_PATTERN.matcher(id);
		if (matcher.matches()) {
			return Optional.of(Long.parseLong(matcher.group(1)));
		} else {
			return Optional.empty();
		}
	}

}
