/*
 * Turns a hit in a file's code or path into a SearchResult by looking the file up in the token
 * element index; path hits get an empty snippet, code hits a snippet around the earliest matched
 * token.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** A hit in the code (or the path) of a file. */
public class CodeSearchHit extends SearchHitBase {

	/** The content of the files. */
	private final TokenElementIndex tokenElementIndex;

	/** Constructor. */
	public CodeSearchHit(SearchSource source, List<SearchToken> tokens, String project,
			TokenElementIndex tokenElementIndex) {
		// The base constructor copies the tokens and sorts them by offset, so getFirstOffset later
		// yields the earliest match.
		super(source, tokens, project);
		this.tokenElementIndex = tokenElementIndex;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() throws StorageException {
		String uniformPath = source.getSourceName();
		// The path is converted only for the lookup; the result keeps the unconverted path. A
		// missing element means the hit is dropped.
		TokenElementInfo element = tokenElementIndex.getValue(UniformPathCompatibilityUtil.convert(uniformPath));
		if (element == null) {
			return null;
		}
		// With "src/a/Foo.java" the title is "Foo.java"; a path without '/' gives index 0 and the
		// whole path.
		String title = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		Snippet snippet = new Snippet(Collections.emptyList(), -1);
		// Offsets of path hits point into the path, not the file text, so those keep an empty
		// snippet with start line -1.
		if (source.getSourceType() != ESearchTokenSourceType.PATH) {
			snippet = extractSnippet(element.getText(), getFirstOffset());
		}
		return new SearchResult(project, source.getSourceType().name(), uniformPath, title, snippet.lines,
				snippet.startLine, getMatchedTerms());
	}
}
