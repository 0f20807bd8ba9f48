/*
 * Suggests completions for a partially typed search query by gathering matching index tokens and
 * file paths from each visible searched project. processSearchQuery splits the input and picks a
 * mode, and determineSuggestions walks the projects and fills one shared set through
 * convertSearchTokensToSuggestions and createFileSuggestion. A query starting with "file:" yields
 * only file suggestions. Any other query completes only its last word and keeps the earlier words
 * in front of each suggestion.
 */
package com.melnevo.service.search;

import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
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

/** Provides the autocompletion. */
@ASolmeRioService(id = "search-autocomplete", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that provides possible completions for a query. The interface is implicitly defined by the requirements of the Google Closure auto-completer.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "list of strings with suggestions.", description = "Returns the suggestions.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "token", required = true, description = "The string/query that should be auto-completed."),
		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = "max_matches", required = false, description = "The maximal number of matches to return. Defaults to 10.") })
public class SearchAutocompletionService extends SearchServiceBase {

	/** Prefix added before suggestions for files. */
	private static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/** {@inheritDoc} */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException {
		// Only the first value of the token parameter is used.
		String token = query.getParameters().get("token")[0];
		// The long parameter is cast to int and defaults to 10 when absent.
		int maxMatches = (int) query.getLongParameter("max_matches", 10);

		List<String> result;
		// File mode strips "file:" and asks for ten times the limit, using only path matches. The
		// results are not re-prefixed because createFileSuggestion already puts "file:" in front.
		if (token.startsWith(FILE_SUGGESTION_QUERY_PREFIX)) {
			Set<String> suggestions = determineSuggestions(token.substring(FILE_SUGGESTION_QUERY_PREFIX.length()),
					10 * maxMatches, true);
			result = CollectionUtils.sort(suggestions);
		} else {
			// only use the part of the text after the last space
			int spaceIndex = token.lastIndexOf(" ");
			// For "foo ba" the last space is at 3, so prefix becomes "foo " and only "ba" is
			// completed. Each suggestion then gets "foo " back in front. With no space, prefix
			// stays empty.
			String prefix;
			if (spaceIndex < 0) {
				prefix = "";
			} else {
				prefix = token.substring(0, spaceIndex + 1);
				token = token.substring(prefix.length());
			}
			Set<String> suggestions = determineSuggestions(token, maxMatches, false);
			result = CollectionUtils.map(CollectionUtils.sort(suggestions), suggestion -> prefix + suggestion);
		}
		// The set can grow past maxMatches, because whole projects are added before the limit
		// check and file mode asks for ten times more. The sorted list is therefore cut here.
		if (result.size() > maxMatches) {
			result = result.subList(0, maxMatches);
		}
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Determine the suggestions based on the already compiled query string.
	 */
	private Set<String> determineSuggestions(String token, int numSuggestions, boolean onlyPathMatches)
			throws StorageException, ServiceException {
		// Inputs shorter than two characters open no index. For example, "file:a" leaves "a" and
		// returns nothing.
		if (token.length() < 2) {
			return Collections.emptySet();
		}

		// The global project index only resolves each project name or alias to the id of its
		// storage partition.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		Set<String> suggestions = new HashSet<>();
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider()
							.openStorageSystem(projectIndex.resolveAlias(projectOrAlias)));
			InvertedCodeSearchIndex invertedSearchIndex = projectPartition.openProjectIndex(InvertedCodeSearchIndex.class,
					null);
			// The prefix lookup is lowercased and limited to numSuggestions per project.
			List<SearchToken> tokens = invertedSearchIndex.getTokensByPrefix(token.toLowerCase(), numSuggestions);
			convertSearchTokensToSuggestions(tokens, onlyPathMatches, projectOrAlias, suggestions);

			PathLookupIndex pathLookupIndex = projectPartition.openProjectIndex(PathLookupIndex.class,
					HistoryAccessOption.readHead(getDefaultBranchName(projectPartition)));
			// The suffix lookup uses the token as typed, against the head of the default branch.
			// Every matching path is added, whatever the limit.
			List<String> paths = pathLookupIndex.lookupSuffix(token);
			for (String path : paths) {
				suggestions.add(createFileSuggestion(projectOrAlias, path));
			}

			// The limit is checked only after a project has been fully added, so later projects
			// are skipped but the set may already exceed numSuggestions.
			if (suggestions.size() >= numSuggestions) {
				// already found enough suggestions, skip the rest of the
				// projects
				break;
			}
		}
		return suggestions;
	}

	// PATH tokens always add a file suggestion. Outside file mode, every token, PATH ones
	// included, also adds its own text.
	private static void convertSearchTokensToSuggestions(List<SearchToken> tokens, boolean onlyPathMatches,
			String project, Set<String> suggestions) {
		for (SearchToken token : tokens) {
			if (token.getSourceType() == ESearchTokenSourceType.PATH) {
				suggestions.add(createFileSuggestion(project, token.getSourceName()));
			}
			if (!onlyPathMatches) {
				suggestions.add(token.getText());
			}
		}
	}

	// Project "p" and path "src/A.java" give "file:p/src/A.java".
	private static String createFileSuggestion(String project, String path) {
		return FILE_SUGGESTION_QUERY_PREFIX + project + "/" + path;
	}
}
