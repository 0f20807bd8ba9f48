/*
 * Answers code-search requests by parsing the query string into a SearchQuery restricted to the
 * requested sources. It runs the search in every visible searched project, gathering the hits into
 * an instance list, and returns one page of results with paging data. createSearchResult drives
 * the steps in a fixed order: set the page, fill the hits, sort them, compute the page count, then
 * convert only the hits on the current page. The fields numberOfHits, searchHits and currentPage
 * are shared state between these steps, and hits are only ever appended to the list.
 */
package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides the search. */
@ASolmeRioService(id = "code-search", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides the possibility to search the indexed code base.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Results", description = "Return the results for the given query (single object of type SearchResultContainer)")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", required = true, methods = EHttpMethod.GET, description = "The query string."),
		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = "page", required = false, methods = EHttpMethod.GET, description = "Which page of the search results to return"),
		@ASolmeRioServiceParameterDoc(name = "source", required = false, methods = EHttpMethod.GET, description = "In which sources to search. Can be applied multiple times. Possible values: code, issues, commits.") })
public class SearchService extends SearchServiceBase {

	/**
	 * Contains the different search results plus additional meta-data about the
	 * number of resulting elements and pages.
	 */
	@ExportToJavaScript
	public static class SearchResultContainer {
		/**
		 * Page numbers start at 1 when a query is present. An empty query yields 0 for the page,
		 * the page count and the hit count.
		 */
		int currentPage;
		int maxPage;
		List<SearchResult> results;
		int numberOfHits;

		/** Constructor */
		public SearchResultContainer(List<SearchResult> results, int numberOfHits, int currentPage, int maxPage) {
			this.results = results;
			this.numberOfHits = numberOfHits;
			this.currentPage = currentPage;
			this.maxPage = maxPage;
		}

		/** Returns the search results. */
		public List<SearchResult> getResults() {
			return results;
		}

		/** Returns the current page to be displayed. */
		public int getCurrentPage() {
			return currentPage;
		}

		/** Returns the maximum number of pages (truncation for displaying results). */
		public int getMaxPage() {
			return maxPage;
		}
	}

	// Set to the total number of hits after sorting, then lowered by one for each hit on the shown
	// page that yields no result.
	private int numberOfHits = 0;

	/** Contains all the found search hits. */
	private final List<SearchHitBase> searchHits = new ArrayList<>();

	// Clamped to the range from 1 to the page count before results are collected.
	private int currentPage = 1;

	/** Number of results that are shown per page. */
	private static final int RESULTS_PER_PAGE = 10;

	/** {@inheritDoc} */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws StorageException, ServiceException {
		// The alias lookup is passed through to performSearch for every project.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return serializeObjectToHttp(createSearchResult(query, userAliasLookup), query);
	}

	/** Creates the result container of the query. */
	/* package */ SearchResultContainer createSearchResult(HttpQuery query, UserAliasLookup userAliasLookup)
			throws StorageException, ServiceException {
		String searchQuery = query.getStringParameter("query");
		// A missing or empty query returns an all-zero container without opening any index.
		if (StringUtils.isEmpty(searchQuery)) {
			return new SearchResultContainer(CollectionUtils.emptyList(), 0, 0, 0);
		}
		// This must run before collectSearchResults, which reads currentPage to pick its slice.
		setCurrentPage(query);

		fillSearchHits(SearchQuery.parse(searchQuery, getSources(query)), userAliasLookup);

		// Hits from all projects are sorted together by their natural order, so paging follows one
		// global ranking.
		Collections.sort(searchHits);

		numberOfHits = searchHits.size();
		// For 23 hits, ceil(2.3) gives 3 pages. For 0 hits, the max with 1 still gives one page.
		int maxPage = Math.max(1, (int) Math.ceil(numberOfHits / (double) RESULTS_PER_PAGE));
		// Requesting page 5 of 3 shows page 3.
		currentPage = Math.min(currentPage, maxPage);
		// Java evaluates arguments left to right, so collectSearchResults runs before numberOfHits
		// is read. Its decrements are therefore included, but maxPage is not recomputed.
		return new SearchResultContainer(collectSearchResults(), numberOfHits, currentPage, maxPage);
	}

	/** Collects the search results for this page. */
	private List<SearchResult> collectSearchResults() throws StorageException {
		List<SearchResult> searchResults = new ArrayList<>();
		for (int i = 0; i < RESULTS_PER_PAGE; i++) {

			// On page 3, i from 0 to 9 maps to hits 20 through 29.
			int index = i + (currentPage - 1) * RESULTS_PER_PAGE;
			// The last page may hold fewer hits, so indices past the end are skipped.
			if (index < searchHits.size()) {
				SearchResult result = searchHits.get(index).createSearchResult();
				// A hit that yields no result is dropped, so the page can show fewer than ten
				// entries.
				if (result != null) {
					searchResults.add(result);
				} else {
					// no result for this hit, adjust hit count and skip
					numberOfHits--;
				}
			}
		}
		return searchResults;
	}

	/** Sets the correct "{@code currentPage}" value. */
	private void setCurrentPage(HttpQuery query) throws BadRequestException {
		// A missing page defaults to 0, and zero or negative values become page 1.
		currentPage = Math.max(1, (int) query.getLongParameter("page", 0));
	}

	/** Returns, based on the parameters, the list of search types to be included. */
	private static Set<EQueryType> getSources(HttpQuery query) {
		// Unknown source ids are ignored. If none are known, the set is empty and
		// filterAndGroupBySource keeps no tokens, so there are no hits.
		if (query.getParameters().containsKey("source") && query.getParameters().get("source").length > 0) {
			Set<EQueryType> sources = new HashSet<>();
			for (String id : query.getParameters().get("source")) {
				EQueryType queryType = EQueryType.getForID(id);
				if (queryType != null) {
					sources.add(queryType);
				}
			}
			return sources;
		}
		// Without a source parameter, every query type is searched.
		return EnumSet.allOf(EQueryType.class);
	}

	/**
	 * Fills in the search hits based on the given query;
	 */
	private void fillSearchHits(SearchQuery query, UserAliasLookup userAliasLookup)
			throws StorageException, ServiceException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		for (String projectOrAlias : getVisibleSearchedProjects()) {
			// The resolved id selects the storage partition, while the name as given labels the
			// hits.
			searchInProject(projectOrAlias, projectIndex.resolveAlias(projectOrAlias), query, userAliasLookup);
		}
	}

	/** Performs the search on the given project. */
	private void searchInProject(String projectOrAlias, String projectId, SearchQuery query, UserAliasLookup userAliasLookup)
			throws StorageException {
		SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectId));
		InvertedCodeSearchIndex invertedSearchIndex = projectPartition.openProjectIndex(InvertedCodeSearchIndex.class, null);
		// Only the token element index ("content") is read at the head of the default branch. The
		// other indexes are opened without a history option.
		TokenElementIndex tokenElementIndex = projectPartition.openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readHead(getDefaultBranchName(projectPartition)));
		IssueIndex issueIndex = projectPartition.openProjectIndex(IssueIndex.class, null);
		RepositoryLogIndex logIndex = projectPartition.openProjectIndex(RepositoryLogIndex.class, null);

		searchHits.addAll(query.performSearch(projectOrAlias, invertedSearchIndex, tokenElementIndex, issueIndex, logIndex,
				userAliasLookup));
	}
}
