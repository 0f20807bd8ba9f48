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
 * Server service to perform an "auto-completion" of a token during the search query typing. Only the last token is
 * considered for the auto-completion.
 * <p>
 * The resulting auto-completions depend on the current query and the searched projects. Input to the service is the
 * last query part (which can be empty) and the searched projects.
 * <p>
 * Output is one list of possible auto-completions of the query part.
 */
@ASolmeRioService(id = "search-autocomplete", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service that provides possible completions for a query. The interface is implicitly defined by the "
		+ "requirements of the Google Closure auto-completer.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the suggestions.", returnValue = "list of strings with suggestions.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "token", required = true, description = "The string/query that should be auto-completed."),
		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = "max_matches", required = false, description = "The maximal number of matches to return. Defaults to 10.") })
public class SearchAutocompletionService extends SearchServiceBase {

	/** Prefix of the query that indicates a file name hint. */
	private static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/**
	 * Prefix of the query that indicates the user wants suggestions about SCM revisions.
	 */
	private static final String REVISION_SUGGESTION_QUERY_PREFIX = "rev:";

	/**
	 * Prefix of the query that indicates the user wants suggestions about issues.
	 */
	private static final String ISSUE_SUGGESTION_QUERY_PREFIX = "issue:";

	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException {
		// "token" is required, and only its first value is used.
		String token = query.getParameters().get("token")[0];
		// Defaults to 10. The long value is narrowed to int.
		int maxMatches = (int) query.getLongParameter("max_matches", 10L);

		// Can return more than maxMatches, because file lookups add a whole project's matches
		// before checking the count. The cut below enforces the limit.
		List<String> result = determineSuggestions(token, maxMatches);

		// do not return too many suggestions
		if (result.size() > maxMatches) {
			result = result.subList(0, maxMatches);
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Returns a list of suggestions for the auto-completion of the given token. The number of resulting suggestions
	 * can be higher than the specified maximum.
	 */
	private List<String> determineSuggestions(String tokenRaw, int numSuggestions)
			throws StorageException, ServiceException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		Set<String> suggestions = new HashSet<>();
		// The prefixes are checked in this order and stripped before lookup. A "file:" query only
		// yields path matches, not token texts.
		if (tokenRaw.startsWith(FILE_SUGGESTION_QUERY_PREFIX)) {
			suggestions = determineFileSuggestions(
					tokenRaw.substring(FILE_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projectIndex, true);
		} else if (tokenRaw.startsWith(REVISION_SUGGESTION_QUERY_PREFIX)) {
			suggestions = determineRevisionSuggestions(
					tokenRaw.substring(REVISION_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projectIndex);
		} else if (tokenRaw.startsWith(ISSUE_SUGGESTION_QUERY_PREFIX)) {
			suggestions = determineIssueSuggestions(
					tokenRaw.substring(ISSUE_SUGGESTION_QUERY_PREFIX.length()),
					numSuggestions, projectIndex);
		} else {
			// split off everything up to the last space as query prefix and complete only the rest (e.g., "MyClass Are")
			int lastIndexOfSpace = tokenRaw.lastIndexOf(" ");
			String queryPrefix;
			// With no space, the whole token is completed and nothing is prepended. For "MyClass
			// Are", queryPrefix is "MyClass " with its trailing space, tokenRaw becomes "Are", and
			// each suggestion is returned as "MyClass " plus the completion.
			if (lastIndexOfSpace < 0) {
				queryPrefix = "";
			} else {
				queryPrefix = tokenRaw.substring(0, lastIndexOfSpace + 1);
				tokenRaw = tokenRaw.substring(queryPrefix.length());
			}
			suggestions = determineFileSuggestions(tokenRaw, numSuggestions, projectIndex, false);
			// The list is sorted before the prefix is added, so the order follows the completed
			// part only.
			return CollectionUtils.map(CollectionUtils.sort(suggestions), suggestion -> queryPrefix + suggestion);
		}

		return CollectionUtils.sort(suggestions);
	}

	/** Same as above, but for file suggestions only. */
	private Set<String> determineFileSuggestions(String fileToken, int numSuggestions, ProjectIndex projectIndex,
			boolean fileSearchOnlyPathMatches) throws StorageException, ServiceException {
		// Tokens shorter than two characters give no suggestions at all, in every mode.
		if (fileToken.length() < 2) {
			// avoid too many suggestions for small lengths
			return Collections.emptySet();
		}

		Set<String> suggestions = new HashSet<>();
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(
							projectIndex.resolveAlias(projectOrAlias)));

			InvertedCodeSearchIndex invertedSearchIndex = projectPartition
					.openProjectIndex(InvertedCodeSearchIndex.class, null);
			// The inverted index is queried with the lowercased token, but the path suffix lookup
			// below uses the token as typed.
			List<SearchToken> tokens = invertedSearchIndex
					.getTokensByPrefix(fileToken.toLowerCase(), numSuggestions);

			// need to add project name manually to the file suggestions
			convertSearchTokensToSuggestions(tokens, fileSearchOnlyPathMatches, projectOrAlias, suggestions);

			PathLookupIndex pathLookupIndex = projectPartition.openProjectIndex(PathLookupIndex.class,
					HistoryAccessOption.readHead(getDefaultBranchName(projectPartition)));

			List<String> paths = pathLookupIndex.lookupSuffix(fileToken);
			for (String path : paths) {
				suggestions.add(createFileSuggestion(projectOrAlias, path));
			}
			CollectionUtils.sort(suggestions);

			// stop querying further projects once enough suggestions were found
			if (suggestions.size() >= numSuggestions) {
				// The count is checked only after a whole project has been added, so one project
				// can push the set past numSuggestions.
				break;
			}
		}
		return suggestions;
	}

	/** Same as above, but for revision suggestions only. */
	private Set<String> determineRevisionSuggestions(String revisionPrefix, int numSuggestions, ProjectIndex projectIndex)
			throws ServiceException, StorageException {
		if (revisionPrefix.length() < 2) {
			// avoid too many suggestions for small lengths
			return Collections.emptySet();
		}

		Set<String> suggestions = new HashSet<>();
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(
							projectIndex.resolveAlias(projectOrAlias)));

			RepositoryLogIndex index = projectPartition.openProjectIndex(RepositoryLogIndex.class, null);
			// The +1 moves the range end past the newest timestamp so that entries at that
			// timestamp fall inside it.
			List<RepositoryLogEntry> entries = index.getEntries(index.getOldestTimestamp(), index.getNewestTimestamp() + 1);
			for (RepositoryLogEntry entry : entries) {
				String revision = entry.getRevision();
				if (revision.startsWith(revisionPrefix)) {
					// the suggestion contains revision, project, and repository identifier
					suggestions.add(REVISION_SUGGESTION_QUERY_PREFIX + revision
							+ " - " + projectOrAlias
							+ " - " + entry.getRepositoryIdentifier());
				}
				// This break leaves only the current project's entries. The check after the loop
				// then stops further projects.
				if (suggestions.size() >= numSuggestions) {
					break;
				}
			}
			if (suggestions.size() >= numSuggestions) {
				break;
			}
		}
		return suggestions;
	}

	/** Same as above, but for SCM issue suggestions only. */
	private Set<String> determineIssueSuggestions(String issuePrefix, int numSuggestions, ProjectIndex projectIndex)
			throws StorageException, ServiceException {
		if (issuePrefix.length() < 2) {
			// avoid too many suggestions for small lengths
			return Collections.emptySet();
		}

		Set<String> suggestions = new HashSet<>();
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(
							projectIndex.resolveAlias(projectOrAlias)));

			IssueIndex index = projectPartition.openProjectIndex(IssueIndex.class, null);
			// This is a prefix lookup on issue ids, and only the ids, the first list, are used.
			PairList<String, MelnevoIssue> issues = index.getEntriesStartingWith(Arrays.asList(issuePrefix));
			for (String issue : issues.getFirstList()) {
				// the suggestion contains issue and project
				suggestions.add(ISSUE_SUGGESTION_QUERY_PREFIX + issue + " - " + projectOrAlias);
				if (suggestions.size() >= numSuggestions) {
					break;
				}
			}
			if (suggestions.size() >= numSuggestions) {
				break;
			}
		}
		return suggestions;
	}

	/**
	 * Converts the tokens to suggestions; if the search was filename-based, only the path part is returned; otherwise,
	 * all tokens are returned.
	 */
	private static void convertSearchTokensToSuggestions(List<SearchToken> tokens, boolean onlyPathMatches,
			String project, Set<String> suggestions) {
		for (SearchToken token : tokens) {
			// Path tokens always become project-qualified file suggestions. Without
			// onlyPathMatches, every token's raw text is added as well, path tokens included.
			if (token.getSourceType() == ESearchTokenSourceType.PATH) {
				suggestions.add(createFileSuggestion(project, token.getSourceName()));
			}
			if (!onlyPathMatches) {
				suggestions.add(token.getText());
			}
		}
	}

	/** Creates a file suggestion to be sent back to the client. */
	private static String createFileSuggestion(String project, String path) {
		// For project "p" and path "src/A.java" this gives "file:p/src/A.java". Because it starts
		// with the file prefix, choosing it makes the next query a file query.
		return FILE_SUGGESTION_QUERY_PREFIX + project + "/" + path;
	}

}
