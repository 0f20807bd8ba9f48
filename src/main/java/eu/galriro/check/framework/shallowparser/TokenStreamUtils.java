package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Utility methods for searching and splitting token lists by token type. Indices returned are indices into the given
 * list; -1 means "not found". End indices are exclusive.
 */
public final class TokenStreamUtils {

	/** Returned for tokens that are not found. */
	public static final int NOT_FOUND = -1;

	/** No instances. */
	private TokenStreamUtils() {
	}

	/** Returns the given types as a set. */
	private static Set<ETokenType> asSet(ETokenType... types) {
		Set<ETokenType> set = EnumSet.noneOf(ETokenType.class);
		set.addAll(Arrays.asList(types));
		return set;
	}

	/** Returns the index of the first token of one of the given types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, tokens.size(), types);
	}

	/** Returns the index of the first token at or after the start index of one of the given types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, tokens.size(), types);
	}

	/** Returns the index of the first token in [start, end) of one of the given types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		Set<ETokenType> typeSet = asSet(types);
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the index of the last token of one of the given types, or -1. */
	public static int lastTokenOfType(List<IToken> tokens, ETokenType... types) {
		Set<ETokenType> typeSet = asSet(types);
		for (int i = tokens.size() - 1; i >= 0; i--) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns whether the token types starting at the given index are exactly the given sequence. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		if (startIndex < 0 || startIndex + sequence.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < sequence.length; i++) {
			if (tokens.get(startIndex + i).getType() != sequence[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns the start index of the first occurrence of the type sequence at or after the start index, or -1. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, ETokenType... sequence) {
		for (int i = Math.max(0, startIndex); i + sequence.length <= tokens.size(); i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the start indices of all occurrences of the type sequence at or after the start index. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int startIndex,
			ETokenType... sequence) {
		return allStartingIndicesOfTypeSequence(tokens, startIndex, tokens.size(), sequence);
	}

	/** Returns the start indices of all occurrences of the type sequence that lie within [start, end). */
	public static List<Integer> allStartingIndicesOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		List<Integer> result = new ArrayList<>();
		int end = Math.min(endIndex, tokens.size());
		for (int i = Math.max(0, startIndex); i + sequence.length <= end; i++) {
			if (hasTokenTypeSequence(tokens, i, sequence)) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns whether the type sequence occurs in the tokens. */
	public static boolean containsSequence(List<IToken> tokens, ETokenType... sequence) {
		return firstTokenOfTypeSequence(tokens, 0, sequence) != NOT_FOUND;
	}

	/** Returns whether the type sequence occurs within [start, end) of the tokens. */
	public static boolean containsSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... sequence) {
		return !allStartingIndicesOfTypeSequence(tokens, startIndex, endIndex, sequence).isEmpty();
	}

	/** Returns whether a token of one of the given types occurs. */
	public static boolean contains(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types) != NOT_FOUND;
	}

	/** Returns whether a token of one of the given types occurs. */
	public static boolean containsAny(List<IToken> tokens, Collection<ETokenType> types) {
		for (IToken token : tokens) {
			if (types.contains(token.getType())) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether a token of one of the given types occurs within [start, end). */
	public static boolean containsAny(List<IToken> tokens, int startIndex, int endIndex, ETokenType... types) {
		return firstTokenOfType(tokens, startIndex, endIndex, types) != NOT_FOUND;
	}

	/** Returns whether tokens of all given types occur. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		for (ETokenType type : types) {
			if (!contains(tokens, type)) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the token types at the start are exactly the given sequence. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... sequence) {
		return hasTokenTypeSequence(tokens, 0, sequence);
	}

	/** Returns whether the last token has one of the given types. */
	public static boolean endsWith(List<IToken> tokens, ETokenType... types) {
		return !tokens.isEmpty() && asSet(types).contains(tokens.get(tokens.size() - 1).getType());
	}

	/** Returns the indices of all tokens of the given types. */
	public static List<Integer> findAll(List<IToken> tokens, Set<ETokenType> types) {
		return findAll(tokens, 0, tokens.size(), types);
	}

	/** Returns the indices of all tokens of the given types within [start, end). */
	public static List<Integer> findAll(List<IToken> tokens, int startIndex, int endIndex, Set<ETokenType> types) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (types.contains(tokens.get(i).getType())) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the indices of all tokens that match the predicate. */
	public static List<Integer> indicesOfByPredicate(List<IToken> tokens, Predicate<IToken> predicate) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (predicate.test(tokens.get(i))) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the index of the token starting at the given offset, or -1. */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getOffset() == offset) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the index of the closing token that matches an opening token before the start index, i.e. the first
	 * closing token at or after the start index at nesting level 0; -1 if there is none.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		return findMatchingClosingToken(tokens, startIndex, EnumSet.of(openingType), EnumSet.of(closingType));
	}

	/**
	 * Returns the index of the closing token that matches an opening token before the start index, with sets of
	 * opening and closing types; -1 if there is none.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex, Set<ETokenType> openingTypes,
			Set<ETokenType> closingTypes) {
		int level = 0;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (openingTypes.contains(type)) {
				level++;
			} else if (closingTypes.contains(type)) {
				if (level == 0) {
					return i;
				}
				level--;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the index of the opening token that matches a closing token after the start index, searching backwards
	 * from the start index; -1 if there is none.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		int level = 0;
		for (int i = Math.min(startIndex, tokens.size() - 1); i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == closingType) {
				level++;
			} else if (type == openingType) {
				if (level == 0) {
					return i;
				}
				level--;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the index of the first token of the given type at nesting level 0, where nesting is opened and closed by
	 * the given types; -1 if there is none.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, ETokenType type, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		int level = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType current = tokens.get(i).getType();
			if (level == 0 && current == type) {
				return i;
			}
			if (openingTypes.contains(current)) {
				level++;
			} else if (closingTypes.contains(current)) {
				level--;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the tokens between the first token of the start type and the next token of the end type (both
	 * excluded). Returns an empty list if either is missing.
	 */
	public static List<IToken> tokensBetween(List<IToken> tokens, ETokenType startType, ETokenType endType) {
		int start = firstTokenOfType(tokens, startType);
		if (start == NOT_FOUND) {
			return new ArrayList<>();
		}
		int end = firstTokenOfType(tokens, start + 1, endType);
		if (end == NOT_FOUND) {
			return new ArrayList<>();
		}
		return new ArrayList<>(tokens.subList(start + 1, end));
	}

	/**
	 * Returns the tokens between the first opening token at or after the start index and its matching closing token
	 * (both excluded). Returns an empty list if either is missing.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		int start = firstTokenOfType(tokens, startIndex, openingType);
		if (start == NOT_FOUND) {
			return new ArrayList<>();
		}
		int end = findMatchingClosingToken(tokens, start + 1, openingType, closingType);
		if (end == NOT_FOUND) {
			return new ArrayList<>();
		}
		return new ArrayList<>(tokens.subList(start + 1, end));
	}

	/** Returns the tokens without a trailing token of one of the given types. */
	public static List<IToken> removeAtEnd(List<IToken> tokens, ETokenType... types) {
		if (endsWith(tokens, types)) {
			return tokens.subList(0, tokens.size() - 1);
		}
		return tokens;
	}

	/** Returns the tokens without a leading token of one of the given types. */
	public static List<IToken> removeAtFront(List<IToken> tokens, ETokenType... types) {
		if (!tokens.isEmpty() && asSet(types).contains(tokens.get(0).getType())) {
			return tokens.subList(1, tokens.size());
		}
		return tokens;
	}

	/** Splits the tokens at the tokens of the separator type (which are dropped). */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType separator) {
		return splitWithNesting(tokens, separator, new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Splits the tokens at the tokens of the separator type (which are dropped) that are at nesting level 0, where
	 * nesting is opened and closed by the given types. An empty token list yields no parts.
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		List<List<IToken>> result = new ArrayList<>();
		if (tokens.isEmpty()) {
			return result;
		}
		int level = 0;
		List<IToken> current = new ArrayList<>();
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (level == 0 && type == separator) {
				result.add(current);
				current = new ArrayList<>();
				continue;
			}
			if (openingTypes.contains(type)) {
				level++;
			} else if (closingTypes.contains(type) && level > 0) {
				level--;
			}
			current.add(token);
		}
		result.add(current);
		return result;
	}

	/** Returns the texts of the tokens of the given types. */
	public static List<String> getTokenTextsByType(List<IToken> tokens, ETokenType... types) {
		Set<ETokenType> typeSet = asSet(types);
		List<String> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (typeSet.contains(token.getType())) {
				result.add(token.getText());
			}
		}
		return result;
	}

	/** Returns the language of the tokens (that of the first token), or <code>null</code> for no tokens. */
	public static ELanguage getLanguage(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return null;
		}
		return tokens.get(0).getLanguage();
	}
}
