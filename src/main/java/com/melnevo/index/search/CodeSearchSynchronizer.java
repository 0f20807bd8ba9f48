package com.melnevo.index.search;

import java.util.regex.Pattern;

/**
 * Holds how the code search splits text into the terms that {@link InvertedCodeSearchIndex} stores: a term is a
 * maximal run of letters, digits and underscores (Unicode aware), as in identifiers. Search queries are split the
 * same way, so that query terms match indexed tokens.
 */
public final class CodeSearchSynchronizer {

	/** Pattern matching one term of text or of a search query. */
	public static final Pattern TOKENIZATION_PATTERN = Pattern.compile("[\\p{L}\\p{N}_]+");

	/** No instances: only holds the tokenization. */
	private CodeSearchSynchronizer() {
	}
}
