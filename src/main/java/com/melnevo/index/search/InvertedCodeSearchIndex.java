package com.melnevo.index.search;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Inverted index for searching code, paths, issues and commits: maps the lower-case text of each token to its
 * occurrences. Each occurrence is stored as its own key of the form
 * {@code text\0sourceType\0sourceName\0offset}, so that tokens can be found by their text or a prefix of it. The
 * search services read it without branch, so it is not branched.
 */
@Index(name = InvertedCodeSearchIndex.INDEX_NAME)
public class InvertedCodeSearchIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "inverted-code-search";

	/** Separates the parts of the keys. */
	private static final char SEPARATOR = '\0';

	/** Constructor. */
	public InvertedCodeSearchIndex(IStore store) {
		super(store);
	}

	/** Returns up to {@code maxTokens} token occurrences whose text starts with the given (lower-case) prefix. */
	public List<SearchToken> getTokensByPrefix(String prefix, int maxTokens) throws StorageException {
		List<SearchToken> result = new ArrayList<>();
		store.scanKeys(toBytes(prefix.toLowerCase(Locale.ROOT)), (key, value) -> {
			if (result.size() < maxTokens) {
				result.add(parseKey(key));
			}
		});
		return result;
	}

	/** Returns, for each of the given terms, the occurrences of tokens with exactly that (lower-case) text. */
	public List<List<SearchToken>> getTokensByText(List<String> terms) throws StorageException {
		List<List<SearchToken>> result = new ArrayList<>(terms.size());
		for (String term : terms) {
			List<SearchToken> tokens = new ArrayList<>();
			store.scanKeys(toBytes(term.toLowerCase(Locale.ROOT) + SEPARATOR),
					(key, value) -> tokens.add(parseKey(key)));
			result.add(tokens);
		}
		return result;
	}

	/** Adds the occurrences of the terms of the text (see {@link CodeSearchSynchronizer}) of the given source. */
	public void addTokens(ESearchTokenSourceType sourceType, String sourceName, String text) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		createKeys(sourceType, sourceName, text).forEach(key -> entries.add(key, new byte[] { 1 }));
		store.put(entries);
	}

	/** Removes the occurrences of the terms of the text of the given source. */
	public void removeTokens(ESearchTokenSourceType sourceType, String sourceName, String text)
			throws StorageException {
		store.remove(createKeys(sourceType, sourceName, text));
	}

	/** Returns the keys of the occurrences of the terms of the text of the given source. */
	private static List<byte[]> createKeys(ESearchTokenSourceType sourceType, String sourceName, String text) {
		List<byte[]> keys = new ArrayList<>();
		Matcher matcher = CodeSearchSynchronizer.TOKENIZATION_PATTERN.matcher(text);
		while (matcher.find()) {
			keys.add(toBytes(matcher.group().toLowerCase(Locale.ROOT) + SEPARATOR + sourceType + SEPARATOR
					+ sourceName + SEPARATOR + matcher.start()));
		}
		return keys;
	}

	/** Parses a store key into the token occurrence it describes. */
	private static SearchToken parseKey(byte[] key) {
		String[] parts = new String(key, StandardCharsets.UTF_8).split(String.valueOf(SEPARATOR), -1);
		SearchSource source = new SearchSource(ESearchTokenSourceType.valueOf(parts[1]), parts[2]);
		return new SearchToken(parts[0], source, Integer.parseInt(parts[3]));
	}

	/** Converts the given string to UTF-8 bytes. */
	private static byte[] toBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
