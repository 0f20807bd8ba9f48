package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchServiceBase.EQueryType;
import com.melnevo.service.search.result.CodeSearchHit;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.IssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** A query for the code search. */
public class SearchQuery {

	private final Set<EQueryType> queryTypes;
	private final List<String> terms = new ArrayList<>();

	/**
	 * Creates a new empty search query. Only when the terms have been filled in the
	 * query can actually do analysis like {@link #performSearch}.
	 */
	private SearchQuery(Set<EQueryType> queryTypes) {
		this.queryTypes = queryTypes;
	}

	/** Parses a user-supplied query string into a {@link SearchQuery} object. */
	public static SearchQuery parse(String query, Set<EQueryType> queryTypes) {
		SearchQuery searchQuery = new SearchQuery(queryTypes);

		Matcher matcher = CodeSearchSynchronizer.TOKENIZATION_PATTERN.matcher(query);
		while (matcher.find()) {
			String term = matcher.group();
			// Stop words are checked in their original case and dropped. Kept terms are
			// lowercased.
			if (!EStopWords.isAnyStopWord(term)) {
				searchQuery.terms.add(term.toLowerCase());
			}
		}
		return searchQuery;
	}

	/** Perform the search on the given project index. */
	public List<SearchHitBase> performSearch(String project, InvertedCodeSearchIndex invertedSearchIndex,
			TokenElementIndex tokenElementIndex, IssueIndex issueIndex, RepositoryLogIndex logIndex,
			UserAliasLookup userAliasLookup) throws StorageException {
		// No terms means no hits, for example when the query holds only stop words. This check
		// also guards the get(0) below.
		if (terms.isEmpty()) {
			return Collections.emptyList();
		}

		List<List<SearchToken>> tokenLists = invertedSearchIndex.getTokensByText(terms);
		List<ListMap<SearchSource, SearchToken>> groupedLists = CollectionUtils.map(tokenLists,
				this::filterAndGroupBySource);

		// find sources that occur in all token lists
		Set<SearchSource> matchSources = new HashSet<>(groupedLists.get(0).getKeys());
		// A source is a hit only if it holds tokens for every term, so terms combine with AND.
		for (int i = 1; i < groupedLists.size(); ++i) {
			matchSources.retainAll(groupedLists.get(i).getKeys());
		}

		List<SearchHitBase> hits = new ArrayList<>();
		for (SearchSource source : matchSources) {
			// Every source left in matchSources has at least one token per term.
			// determineClosestTokens and its min calls rely on this.
			SearchHitBase hit = createSearchHit(source, CollectionUtils.map(groupedLists, list -> list.getCollection(source)),
					project, tokenElementIndex, issueIndex, logIndex, userAliasLookup);
			hits.add(hit);
		}
		return hits;
	}

	private static SearchHitBase createSearchHit(SearchSource source, List<List<SearchToken>> tokensPerTerm, String project,
			TokenElementIndex tokenElementIndex, IssueIndex issueIndex, RepositoryLogIndex logIndex,
			UserAliasLookup userAliasLookup) {
		List<SearchToken> bestTokens = determineClosestTokens(tokensPerTerm);
		// Path sources also produce code hits.
		switch (source.getSourceType()) {
		case CODE:
		case PATH:
			return new CodeSearchHit(source, bestTokens, project, tokenElementIndex);
		case ISSUE:
			return new IssueSearchHit(source, bestTokens, project, issueIndex);
		case COMMIT:
			return new CommitSearchHit(source, bestTokens, project, userAliasLookup, logIndex);
		default:
			throw new AssertionError("Unknown source type " + source.getSourceType());
		}
	}

	/**
	 * Determines for the given tokens the best folding that is closest together in
	 * the original text.
	 */
	private static List<SearchToken> determineClosestTokens(List<List<SearchToken>> tokensPerTerm) {
		// we start by considering the token-list with the fewest tokens to improve the
		// running-time
		tokensPerTerm.sort(Comparator.comparingInt(List::size));
		// create all singleton lists of tokens for the first term
		List<List<SearchToken>> candidateLists = CollectionUtils.map(tokensPerTerm.get(0),
				token -> new ArrayList<>(Arrays.asList(token)));

		for (int i = 1; i < tokensPerTerm.size(); i++) {
			extendCandidates(candidateLists, tokensPerTerm.get(i));
		}

		// This is a greedy choice. Each start token from the shortest list is extended term by
		// term with its nearest token, and the candidate with the smallest span wins. For example,
		// offsets {10} and {3, 14} give [10, 14] with span 4.
		return Collections.min(candidateLists, Comparator.comparingInt(SearchQuery::tokenDistance));
	}

	/**
	 * Extends the given candidate lists of {@link SearchToken} instances with the
	 * token that is closest to the currently given lists and adds it to the list.
	 */
	private static void extendCandidates(List<List<SearchToken>> candidateLists, List<SearchToken> extensionTokens) {
		for (List<SearchToken> list : candidateLists) {
			SearchToken best = Collections.min(extensionTokens, Comparator.comparingInt(token -> tokenDistance(list, token)));
			list.add(best);
		}
	}

	/**
	 * Determines the size of the document region that is spanned by the tokens.
	 */
	public static int tokenDistance(List<SearchToken> tokens) {
		// The list must not be empty, since getAsInt throws on an empty stream. Offsets 5, 12 and
		// 9 give 7.
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min().getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max().getAsInt();
		return maxOffset - minOffset;
	}

	/**
	 * Determines the size of the document region that is spanning the tokens of the
	 * list plus the additional given token.
	 */
	private static int tokenDistance(List<SearchToken> tokens, SearchToken token) {
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min().getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max().getAsInt();

		// Computes the span as if the token were added, without modifying the list.
		minOffset = Math.min(minOffset, token.getOffset());
		maxOffset = Math.max(maxOffset, token.getOffset());

		return maxOffset - minOffset;
	}

	/** Determines whether a token of the given type is part of the results. */
	private boolean isContainedType(ESearchTokenSourceType sourceType) {
		// Code and path tokens are both governed by the CODE query type. Any other source type is
		// never included.
		switch (sourceType) {
		case CODE:
		case PATH:
			return queryTypes.contains(EQueryType.CODE);
		case ISSUE:
			return queryTypes.contains(EQueryType.ISSUES);
		case COMMIT:
			return queryTypes.contains(EQueryType.COMMITS);
		default:
			return false;
		}
	}

	/** Filters the given token list and groups the tokens by their source. */
	private ListMap<SearchSource, SearchToken> filterAndGroupBySource(
			List<SearchToken> tokens) {
		ListMap<SearchSource, SearchToken> grouped = new ListMap<>();
		for (SearchToken token : tokens) {
			// apply filter
			if (isContainedType(token.getSourceType())) {
				grouped.add(token.getSearchSource(), token);
			}
		}
		return grouped;
	}
}
