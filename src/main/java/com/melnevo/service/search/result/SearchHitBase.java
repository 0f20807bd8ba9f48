package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A source (file, issue or commit) that contains all terms of a search. Hits whose terms lie closer together rank
 * higher.
 */
public abstract class SearchHitBase implements Comparable<SearchHitBase> {

	/** Number of lines shown before and after the hit in snippets. */
	protected static final int SNIPPET_CONTEXT_LINES = 2;

	/** The source of the hit. */
	protected final SearchSource source;

	/** The tokens that matched the terms (one per term), closest together. */
	protected final List<SearchToken> tokens;

	/** The project (id or alias) of the hit. */
	protected final String project;

	/** The size of the region spanned by the tokens. */
	private final int tokenDistance;

	/** Constructor. */
	protected SearchHitBase(SearchSource source, List<SearchToken> tokens, String project) {
		this.source = source;
		this.tokens = new ArrayList<>(tokens);
		this.tokens.sort((first, second) -> Integer.compare(first.getOffset(), second.getOffset()));
		this.project = project;
		this.tokenDistance = SearchQuery.tokenDistance(tokens);
	}

	/** Creates the result shown for this hit, or <code>null</code> if the source no longer exists. */
	public abstract SearchResult createSearchResult() throws StorageException;

	/** Returns the texts of the matched tokens. */
	protected List<String> getMatchedTerms() {
		List<String> terms = new ArrayList<>();
		for (SearchToken token : tokens) {
			terms.add(token.getText());
		}
		return terms;
	}

	/** Returns the offset of the first matched token. */
	protected int getFirstOffset() {
		if (tokens.isEmpty()) {
			return 0;
		}
		return tokens.get(0).getOffset();
	}

	/**
	 * Returns the lines of the given text around the given offset (with {@link #SNIPPET_CONTEXT_LINES} context
	 * lines) and the 1-based number of the first returned line.
	 */
	protected static Snippet extractSnippet(String text, int offset) {
		if (text == null || text.isEmpty()) {
			return new Snippet(Collections.emptyList(), -1);
		}
		String[] lines = text.split("\r\n|\r|\n", -1);
		int safeOffset = Math.max(0, Math.min(offset, text.length()));
		int hitLine = 0;
		for (int i = 0; i < safeOffset; i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				hitLine++;
			}
		}
		int first = Math.max(0, hitLine - SNIPPET_CONTEXT_LINES);
		int last = Math.min(lines.length - 1, hitLine + SNIPPET_CONTEXT_LINES);
		List<String> snippet = new ArrayList<>();
		for (int i = first; i <= last; i++) {
			snippet.add(lines[i]);
		}
		return new Snippet(snippet, first + 1);
	}

	/** {@inheritDoc} Closer hits come first; ties are ordered by project and source. */
	@Override
	public int compareTo(SearchHitBase other) {
		int result = Integer.compare(tokenDistance, other.tokenDistance);
		if (result != 0) {
			return result;
		}
		result = project.compareTo(other.project);
		if (result != 0) {
			return result;
		}
		return source.toString().compareTo(other.source.toString());
	}

	/** A snippet: some lines of a text and the number of the first one. */
	protected static class Snippet {

		/** The lines. */
		protected final List<String> lines;

		/** The 1-based number of the first line, -1 if there are no lines. */
		protected final int startLine;

		/** Constructor. */
		protected Snippet(List<String> lines, int startLine) {
			this.lines = lines;
			this.startLine = startLine;
		}
	}
}
