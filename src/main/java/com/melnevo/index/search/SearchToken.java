package com.melnevo.index.search;

import java.io.Serializable;

/**
 * A token found in a search source, with its text and its offset in the source.
 */
public class SearchToken implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The text of the token. */
	private final String text;

	/** The source of the token. */
	private final SearchSource searchSource;

	/** The offset of the token in its source. */
	private final int offset;

	/** Constructor. */
	public SearchToken(String text, SearchSource searchSource, int offset) {
		this.text = text;
		this.searchSource = searchSource;
		this.offset = offset;
	}

	/** Returns the text of the token. */
	public String getText() {
		return text;
	}

	/** Returns the source of the token. */
	public SearchSource getSearchSource() {
		return searchSource;
	}

	/** Returns the kind of the source of the token. */
	public ESearchTokenSourceType getSourceType() {
		return searchSource.getSourceType();
	}

	/** Returns the name of the source of the token. */
	public String getSourceName() {
		return searchSource.getSourceName();
	}

	/** Returns the offset of the token in its source. */
	public int getOffset() {
		return offset;
	}
}
