package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pattern over token streams, built step by step like a regular expression: sequences, alternatives, optional and
 * repeated parts, skipping, nesting and look-ahead. Elements of the parts can be token types, token classes, sets of
 * token types, {@link SingleTokenPatternBase single token patterns} (such as {@link RegexPattern}) and nested token
 * patterns. {@link #group(int)} records the tokens matched by the preceding part under a group index. Matching
 * backtracks, so all ways of matching are tried.
 */
public class TokenPattern {

	/** A part of the pattern. */
	@FunctionalInterface
	private interface IPart {

		/** Tries to match at the position; calls the continuation for each way of matching. */
		boolean match(List<IToken> tokens, int position, Map<Integer, List<Integer>> groups, IContinuation next);
	}

	/** The continuation of a match. */
	@FunctionalInterface
	private interface IContinuation {

		/** Continues matching at the position. */
		boolean proceed(int position, Map<Integer, List<Integer>> groups);
	}

	/** The parts of this pattern. */
	private final List<IPart> parts = new ArrayList<>();

	/** Appends a part requiring the elements in sequence. */
	public TokenPattern sequence(Object... elements) {
		parts.add(sequencePart(elements));
		return this;
	}

	/** Appends a part requiring one of the elements. */
	public TokenPattern alternative(Object... elements) {
		List<IPart> alternatives = new ArrayList<>();
		for (Object element : elements) {
			alternatives.add(toPart(element));
		}
		parts.add((tokens, position, groups, next) -> {
			for (IPart alternative : alternatives) {
				if (alternative.match(tokens, position, groups, next)) {
					return true;
				}
			}
			return false;
		});
		return this;
	}

	/** Appends a part that optionally matches the elements in sequence. */
	public TokenPattern optional(Object... elements) {
		IPart sequence = sequencePart(elements);
		parts.add((tokens, position, groups, next) -> sequence.match(tokens, position, groups, next)
				|| next.proceed(position, groups));
		return this;
	}

	/** Appends a part that matches the sequence of elements any number of times (greedily). */
	public TokenPattern repeated(Object... elements) {
		parts.add(repeatedPart(sequencePart(elements)));
		return this;
	}

	/** Appends a part that matches the sequence of elements at least once (greedily). */
	public TokenPattern repeatedAtLeastOnce(Object... elements) {
		IPart sequence = sequencePart(elements);
		IPart repeated = repeatedPart(sequence);
		parts.add((tokens, position, groups, next) -> sequence.match(tokens, position, groups,
				(afterFirst, groupsAfterFirst) -> repeated.match(tokens, afterFirst, groupsAfterFirst, next)));
		return this;
	}

	/** Appends a part that skips any tokens up to and including the first match of the elements in sequence. */
	public TokenPattern skipTo(Object... elements) {
		IPart sequence = sequencePart(elements);
		parts.add((tokens, position, groups, next) -> {
			for (int start = position; start < tokens.size(); start++) {
				if (sequence.match(tokens, start, groups, next)) {
					return true;
				}
			}
			return false;
		});
		return this;
	}

	/**
	 * Appends a part that matches an opening token and everything up to the matching closing token, counting nested
	 * opening and closing tokens.
	 * 
	 * @param open
	 *            the opening token type (or set of types)
	 * @param close
	 *            the closing token type (or set of types)
	 * @param optional
	 *            whether the nested part may be missing
	 */
	public TokenPattern skipNested(Object open, Object close, boolean optional) {
		IPart openPart = toPart(open);
		IPart closePart = toPart(close);
		parts.add((tokens, position, groups, next) -> {
			if (position < tokens.size() && matchesSingle(openPart, tokens, position)) {
				int depth = 0;
				for (int i = position; i < tokens.size(); i++) {
					if (i > position && matchesSingle(closePart, tokens, i)) {
						depth--;
						if (depth == 0) {
							return next.proceed(i + 1, groups);
						}
					} else if (matchesSingle(openPart, tokens, i)) {
						depth++;
					}
				}
				return false;
			}
			return optional && next.proceed(position, groups);
		});
		return this;
	}

	/** Appends a look-ahead that fails if the elements in sequence follow. */
	public TokenPattern notFollowedBy(Object... elements) {
		IPart sequence = sequencePart(elements);
		parts.add((tokens, position, groups, next) -> !sequence.match(tokens, position, groups,
				(end, groupsAtEnd) -> true) && next.proceed(position, groups));
		return this;
	}

	/** Appends a look-behind that fails if the token before the position matches one of the single-token elements. */
	public TokenPattern notPrecededBy(Object... elements) {
		List<IPart> alternatives = new ArrayList<>();
		for (Object element : elements) {
			alternatives.add(toPart(element));
		}
		parts.add((tokens, position, groups, next) -> {
			if (position > 0) {
				for (IPart alternative : alternatives) {
					if (matchesSingle(alternative, tokens, position - 1)) {
						return false;
					}
				}
			}
			return next.proceed(position, groups);
		});
		return this;
	}

	/** Appends a part that matches only at the start of the token stream. */
	public TokenPattern beginningOfStream() {
		parts.add((tokens, position, groups, next) -> position == 0 && next.proceed(position, groups));
		return this;
	}

	/** Appends a part that matches only at the end of the token stream. */
	public TokenPattern endOfStream() {
		parts.add((tokens, position, groups, next) -> position == tokens.size() && next.proceed(position, groups));
		return this;
	}

	/** Appends a part that matches one token whose text contains a match of the regular expression. */
	public TokenPattern regex(String regex) {
		parts.add(toPart(new RegexPattern(regex)));
		return this;
	}

	/** Records the tokens matched by the preceding part under the group index. */
	public TokenPattern group(int group) {
		if (parts.isEmpty()) {
			throw new IllegalStateException("group() needs a preceding part");
		}
		IPart inner = parts.remove(parts.size() - 1);
		parts.add((tokens, position, groups, next) -> inner.match(tokens, position, groups, (end, innerGroups) -> {
			Map<Integer, List<Integer>> newGroups = copy(innerGroups);
			List<Integer> indices = newGroups.computeIfAbsent(group, key -> new ArrayList<>());
			for (int i = position; i < end; i++) {
				indices.add(i);
			}
			return next.proceed(end, newGroups);
		}));
		return this;
	}

	// ------------------------------------------------------------ matching

	/** Returns the match starting at the index, or <code>null</code>. */
	private TokenPatternMatch matchAt(List<IToken> tokens, int start) {
		TokenPatternMatch[] result = new TokenPatternMatch[1];
		matchParts(tokens, start, new HashMap<>(), 0, (end, groups) -> {
			result[0] = new TokenPatternMatch(tokens, start, end, groups);
			return true;
		});
		return result[0];
	}

	/** Matches the parts from the given part index on. */
	private boolean matchParts(List<IToken> tokens, int position, Map<Integer, List<Integer>> groups, int partIndex,
			IContinuation next) {
		if (partIndex == parts.size()) {
			return next.proceed(position, groups);
		}
		return parts.get(partIndex).match(tokens, position, groups,
				(end, newGroups) -> matchParts(tokens, end, newGroups, partIndex + 1, next));
	}

	/** Returns the non-overlapping matches in the tokens, from left to right. */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> result = new ArrayList<>();
		int start = 0;
		while (start <= tokens.size()) {
			TokenPatternMatch match = matchAt(tokens, start);
			if (match == null || (match.getEndIndex() == start && start == tokens.size())) {
				if (match != null && start < tokens.size()) {
					result.add(match);
				}
				start++;
				continue;
			}
			result.add(match);
			start = Math.max(match.getEndIndex(), start + 1);
		}
		return result;
	}

	/** Returns the non-overlapping matches in the tokens, from left to right. */
	public List<TokenPatternMatch> findNonOverlappingMatches(List<IToken> tokens) {
		return findAll(tokens);
	}

	/** Returns the tokens of the non-overlapping matches in the tokens. */
	public List<List<IToken>> matchAll(List<IToken> tokens) {
		List<List<IToken>> result = new ArrayList<>();
		for (TokenPatternMatch match : findAll(tokens)) {
			result.add(match.matchedTokens());
		}
		return result;
	}

	/** Returns the leftmost match, or <code>null</code>. */
	public TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		for (int start = 0; start <= tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns whether the pattern matches anywhere in the tokens. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		return findFirstMatch(tokens) != null;
	}

	// ------------------------------------------------------------ parts

	/** Returns a copy of the groups. */
	private static Map<Integer, List<Integer>> copy(Map<Integer, List<Integer>> groups) {
		Map<Integer, List<Integer>> result = new HashMap<>();
		for (Map.Entry<Integer, List<Integer>> entry : groups.entrySet()) {
			result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return result;
	}

	/** Returns whether the part matches exactly the single token at the index. */
	private static boolean matchesSingle(IPart part, List<IToken> tokens, int index) {
		return part.match(tokens, index, new HashMap<>(), (end, groups) -> end == index + 1);
	}

	/** Creates a part matching the elements in sequence. */
	private static IPart sequencePart(Object... elements) {
		List<IPart> sequence = new ArrayList<>();
		for (Object element : elements) {
			sequence.add(toPart(element));
		}
		return (tokens, position, groups, next) -> matchSequence(sequence, 0, tokens, position, groups, next);
	}

	/** Matches the parts of a sequence from the index on. */
	private static boolean matchSequence(List<IPart> sequence, int index, List<IToken> tokens, int position,
			Map<Integer, List<Integer>> groups, IContinuation next) {
		if (index == sequence.size()) {
			return next.proceed(position, groups);
		}
		return sequence.get(index).match(tokens, position, groups,
				(end, newGroups) -> matchSequence(sequence, index + 1, tokens, end, newGroups, next));
	}

	/** Creates a part matching the inner part any number of times, preferring more repetitions. */
	private static IPart repeatedPart(IPart inner) {
		return new IPart() {
			/** {@inheritDoc} */
			@Override
			public boolean match(List<IToken> tokens, int position, Map<Integer, List<Integer>> groups,
					IContinuation next) {
				boolean matched = inner.match(tokens, position, groups,
						(end, newGroups) -> end > position && match(tokens, end, newGroups, next));
				return matched || next.proceed(position, groups);
			}
		};
	}

	/** Converts an element to a part. */
	private static IPart toPart(Object element) {
		if (element instanceof TokenPattern) {
			TokenPattern pattern = (TokenPattern) element;
			return (tokens, position, groups, next) -> pattern.matchParts(tokens, position, groups, 0, next);
		}
		if (element instanceof ETokenType) {
			ETokenType type = (ETokenType) element;
			return singleTokenPart(token -> token.getType() == type);
		}
		if (element instanceof ETokenType.ETokenClass) {
			ETokenType.ETokenClass tokenClass = (ETokenType.ETokenClass) element;
			return singleTokenPart(token -> token.getType().getTokenClass() == tokenClass);
		}
		if (element instanceof Collection) {
			Set<Object> types = Set.copyOf((Collection<?>) element);
			return singleTokenPart(token -> types.contains(token.getType()));
		}
		if (element instanceof SingleTokenPatternBase) {
			SingleTokenPatternBase pattern = (SingleTokenPatternBase) element;
			return singleTokenPart(pattern::matchesToken);
		}
		if (element instanceof String) {
			String text = (String) element;
			return singleTokenPart(token -> token.getText().equals(text));
		}
		throw new IllegalArgumentException("Unsupported token pattern element: " + element);
	}

	/** Creates a part matching one token that fulfills the condition. */
	private static IPart singleTokenPart(java.util.function.Predicate<IToken> condition) {
		return (tokens, position, groups, next) -> position < tokens.size() && condition.test(tokens.get(position))
				&& next.proceed(position + 1, groups);
	}
}
