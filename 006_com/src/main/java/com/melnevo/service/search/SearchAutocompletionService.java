/*
 * Returns autocompletion suggestions for a search input. The input's prefix picks the mode:
 * "file:", "rev:" and "issue:" each strip the prefix and search every visible searched project.
 * Any other input completes only its last space-separated word with file and code-token
 * suggestions, then puts the earlier words back in front. Each helper gathers into a set and stops
 * visiting projects once the set has reached the requested count. Inputs shorter than two
 * characters after the prefix yield nothing. Results are sorted, and the entry point cuts them to
 * max_matches, which defaults to 10.
 */
package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service that provides possible completions for a query. The interface is implicitly defined by the requirements of
 * the Google Closure auto-completer.
 */
@ASolmeRioService(id = "search-autocomplete", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that provides possible completions for a query. The interface is implicitly defined by the requirements of the Google Closure auto-completer.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "list of strings with suggestions.", description = "Returns the suggestions.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "token", required = true, description = "The string/query that should be auto-completed."),
		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = "max_matches", required = false, description = "The maximal number of matches to return. Defaults to 10.") })
public class SearchAutocompletionService extends SearchServiceBase {

	/** Prefix for file suggestions. */
	private static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/** Prefix for revision suggestions. */
	private static final String REVISION_SUGGESTION_QUERY_PREFIX = "rev:";

	/** Prefix for issue suggestions. */
	private static final String ISSUE_SUGGESTION_QUERY_PREFIX = "issue:";

	/** Separator used for suggestion queries. */
	private static final String SUGGESTION_QUERY_SEPARATOR = " • ";

	/** {@inheritDoc} */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException {
		// Only the first value of the token parameter is used.
		String token = query.getParameters().get("token")[0];
		// The long parameter is narrowed to int. Without the parameter, 10 is used.
		int maxMatches = (int) query.getLongParameter("max_matches", 10L);

		List<String> result = determineSuggestions(token, maxMatches);
		// The helpers can return more than the limit, because the file helper only checks the
		// count after a whole project. This cut keeps the first maxMatches in sorted order.
		if (result.size() > maxMatches) {
			result = result.subList(0, maxMatches);
		}
		return serializeObjectToHttp(result, query);
	}

	/** Returns possible tokens for the given input. */
	private List<String> determineSuggestions(String token, int numSuggestions)
			throws StorageException, ServiceException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		Set<String> suggestions = new HashSet<>();
		// The prefix is stripped before the lookup, and the helpers add their own prefixes back to
		// each suggestion.
		if (token.startsWith(FILE_SUGGESTION_QUERY_PREFIX)) {
			suggestions = determineFileSuggestions(token.substring(FILE_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projectIndex, true);
		} else if (token.startsWith(REVISION_SUGGESTION_QUERY_PREFIX)) {
			suggestions = determineRevisionSuggestions(token.substring(REVISION_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projectIndex);
		} else if (token.startsWith(ISSUE_SUGGESTION_QUERY_PREFIX)) {
			suggestions = determineIssueSuggestions(token.substring(ISSUE_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projectIndex);
		} else {
			// Example: "foo bar ba" gives prefix "foo bar " and token "ba". A suggestion "bar_baz"
			// then comes back as "foo bar bar_baz".
			int spaceIndex = token.lastIndexOf(" ");
			String prefix;
			if (spaceIndex < 0) {
				prefix = "";
			} else {
				// We support auto-completion of (the) last token
				prefix = token.substring(0, spaceIndex + 1);
				token = token.substring(prefix.length());
			}

			// Passing false also adds plain token texts, not just file paths.
			suggestions = determineFileSuggestions(token, numSuggestions, projectIndex, false);
			// The copy is needed because prefix is assigned in two branches and the lambda needs
			// an effectively final variable.
			String finalPrefix = prefix;

			return CollectionUtils.map(CollectionUtils.sort(suggestions), suggestion -> finalPrefix + suggestion);
		}
		// The set is turned into a sorted list, so the order is stable across calls despite the
		// HashSet.
		return CollectionUtils.sort(suggestions);
	}

	/** List all file suggestions. */
	private Set<String> determineFileSuggestions(String token, int numSuggestions, ProjectIndex projectIndex,
                                                 boolean fileSearchOnlyPathMatches) throws StorageException, ServiceException {
		// Example: "file:a" leaves "a", which is one character and returns an empty set without
		// opening any project.
		if (token.length() < 2) {
			return Collections.emptySet();
		}
		Set<String> suggestions = new HashSet<>();
		// Projects are visited in the order given by getVisibleSearchedProjects. Aliases are
		// resolved to open storage, but the alias as given appears in the suggestion text.
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = getServiceInfo().getStorageLayer()
					.openProjectStorageSystem(projectIndex.resolveAlias(projectOrAlias));

			InvertedCodeSearchIndex invertedSearchIndex = projectPartition.openProjectIndex(InvertedCodeSearchIndex.class,
					null);
			// The inverted index is queried with the lower-cased token, capped at numSuggestions.
			// The path suffix lookup below uses the token as typed.
			List<SearchToken> tokens = invertedSearchIndex.getTokensByPrefix(token.toLowerCase(), numSuggestions);
			convertSearchTokensToSuggestions(tokens, fileSearchOnlyPathMatches, projectOrAlias, suggestions);

			PathLookupIndex pathLookupIndex = projectPartition.openProjectIndex(PathLookupIndex.class,
					HistoryAccessOption.readHead(getDefaultBranchName(projectPartition)));
			List<String> paths = pathLookupIndex.lookupSuffix(token);

			for (String path : paths) {
				suggestions.add(createFileSuggestion(projectOrAlias, path));
			}

            CollectionUtils.sort(suggestions);
			// The count is checked only after all tokens and paths of a project are added, so the
			// set can exceed numSuggestions.
			if (suggestions.size() >= numSuggestions) {
				return suggestions;
			}
		}
		return suggestions;
	}

	/** List all revision suggestions. */
	private Set<String> determineRevisionSuggestions(String token, int numSuggestions, ProjectIndex projectIndex)
			throws ServiceException, StorageException {
		if (token.length() < 2) {
			return Collections.emptySet();
		}
		Set<String> suggestions = new HashSet<>();
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = getServiceInfo().getStorageLayer()
					.openProjectStorageSystem(projectIndex.resolveAlias(projectOrAlias));

			RepositoryLogIndex index = projectPartition.openProjectIndex(RepositoryLogIndex.class, null);
			// Asks for the span from the oldest timestamp to one past the newest, so each
			// project's whole log is scanned.
			List<RepositoryLogEntry> entries = index.getEntries(index.getOldestTimestamp(),
					index.getNewestTimestamp() + 1);
			for (RepositoryLogEntry entry : entries) {
				String revision = entry.getRevision();
				// The match is a case-sensitive prefix match. Example: "rev:ab12" matches revision
				// "ab12f3" and yields "rev:ab12f3 • proj • repo", where repo is the entry's
				// repository identifier.
				if (revision.startsWith(token)) {
					suggestions.add(REVISION_SUGGESTION_QUERY_PREFIX + revision + SUGGESTION_QUERY_SEPARATOR
							+ projectOrAlias + SUGGESTION_QUERY_SEPARATOR + entry.getRepositoryIdentifier());
				}
				// The check runs after every entry, so the set stops exactly at numSuggestions.
				if (suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	/** List all issue suggestions. */
	private Set<String> determineIssueSuggestions(String token, int numSuggestions, ProjectIndex projectIndex)
			throws StorageException, ServiceException {
		if (token.length() < 2) {
			return Collections.emptySet();
		}
		Set<String> suggestions = new HashSet<>();
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = getServiceInfo().getStorageLayer()
					.openProjectStorageSystem(projectIndex.resolveAlias(projectOrAlias));

			IssueIndex index = projectPartition.openProjectIndex(IssueIndex.class, null);
			// Only the keys of the matching entries (the first list) are used; the issue objects
			// are ignored.
			PairList<String, MelnevoIssue> issues = index.getEntriesStartingWith(Arrays.asList(token));
			for (String issue : issues.getFirstList()) {
				// The format is "issue:<id> • <project>", so the same issue id in two projects
				// gives two suggestions.
				suggestions.add(ISSUE_SUGGESTION_QUERY_PREFIX + issue + SUGGESTION_QUERY_SEPARATOR + projectOrAlias);
				if (suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	/** Creates suggestions for the given search tokens and add them to the given target set. */
	private static void convertSearchTokensToSuggestions(List<SearchToken> tokens, boolean onlyPathMatches,
			String project, Set<String> suggestions) {
		for (SearchToken token : tokens) {
			// Path-sourced tokens become file suggestions for their source file.
			if (token.getSourceType() == ESearchTokenSourceType.PATH) {
				suggestions.add(createFileSuggestion(project, token.getSourceName()));
			}
			// In "file:" mode only path matches are kept. Otherwise the raw token text is added as
			// well.
			if (!onlyPathMatches) {
				suggestions.add(token.getText());
			}
		}
	}

	/**
	 * Creates a file suggestion.
	 *
	 * @param project
	 *            the project for which the suggestion is created.
	 * @param path
	 *            the file path of the suggestion.
	 */
	private static String createFileSuggestion(String project, String path) {
		// Example: project "p" and path "src/A.java" give "file:p/src/A.java".
		return FILE_SUGGESTION_QUERY_PREFIX + project + "/" + path;
	}

}
