package org.solmerio.engine.sourcecode.pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A regular expression over token types. Token types are written as their names in angle brackets, e.g.
 * <code>&lt;CALL&gt;&lt;FUNCTION&gt;(&lt;IDENTIFIER&gt;|&lt;STRING_LITERAL&gt;)</code>; all other characters are
 * regular expression syntax (groups, alternatives, quantifiers).
 */
public class TokenTypePattern {

	/** First character of the private use area of Unicode, used to encode token types. */
	private static final char ENCODING_BASE = '\uE000';

	/** The compiled pattern on encoded token types. */
	private final Pattern pattern;

	/**
	 * Constructor.
	 * 
	 * @throws IllegalArgumentException
	 *             if the pattern names an unknown token type or is no valid regular expression.
	 */
	public TokenTypePattern(String pattern) {
		this.pattern = Pattern.compile(encodePattern(pattern));
	}

	/** Replaces the token type names in the pattern by their encoding characters. */
	private static String encodePattern(String pattern) {
		StringBuilder encoded = new StringBuilder();
		int position = 0;
		while (position < pattern.length()) {
			char c = pattern.charAt(position);
			if (c != '<') {
				encoded.append(c);
				position++;
				continue;
			}
			int end = pattern.indexOf('>', position);
			if (end < 0) {
				throw new IllegalArgumentException("Unclosed token type in pattern: " + pattern);
			}
			ETokenType type = ETokenType.valueOf(pattern.substring(position + 1, end));
			encoded.append(Pattern.quote(String.valueOf(encode(type))));
			position = end + 1;
		}
		return encoded.toString();
	}

	/** Returns the character encoding the given token type. */
	private static char encode(ETokenType type) {
		return (char) (ENCODING_BASE + type.ordinal());
	}

	/** Returns the encoding of the types of the given tokens. */
	private static String encodeTokens(List<? extends IToken> tokens) {
		StringBuilder encoded = new StringBuilder(tokens.size());
		for (IToken token : tokens) {
			encoded.append(encode(token.getType()));
		}
		return encoded.toString();
	}

	/** Returns a matcher of this pattern on the types of the given tokens. */
	public EnumPatternMatcher matcher(List<? extends IToken> tokens) {
		return new EnumPatternMatcher(pattern.matcher(encodeTokens(tokens)));
	}

	/** Returns all non-overlapping matches in the given tokens, in order. */
	public List<List<IToken>> matchAll(List<? extends IToken> tokens) {
		List<List<IToken>> matches = new ArrayList<>();
		EnumPatternMatcher matcher = matcher(tokens);
		while (matcher.find()) {
			if (matcher.end() > matcher.start()) {
				matches.add(new ArrayList<>(tokens.subList(matcher.start(), matcher.end())));
			}
		}
		return matches;
	}
}
