package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A match of a {@link TokenPattern}: the matched token range and the tokens of the groups.
 */
public class TokenPatternMatch {

	/** The token list the match was found in. */
	private final List<IToken> tokens;

	/** The index of the first matched token. */
	private final int start;

	/** The index after the last matched token. */
	private final int end;

	/** The token indices of each group. */
	private final Map<Integer, List<Integer>> groups;

	/** Constructor. */
	/* package */ TokenPatternMatch(List<IToken> tokens, int start, int end, Map<Integer, List<Integer>> groups) {
		this.tokens = tokens;
		this.start = start;
		this.end = end;
		this.groups = new TreeMap<>(groups);
	}

	/** Returns the matched tokens. */
	public List<IToken> matchedTokens() {
		return new ArrayList<>(tokens.subList(start, end));
	}

	/** Returns the index of the first matched token in the searched list. */
	public int getStartIndex() {
		return start;
	}

	/** Returns the index after the last matched token in the searched list. */
	public int getEndIndex() {
		return end;
	}

	/** Returns whether the group matched at least one token. */
	public boolean hasGroup(int group) {
		return !groups.getOrDefault(group, Collections.emptyList()).isEmpty();
	}

	/** Returns the indices (in the searched list) of the tokens of the group. */
	public List<Integer> groupIndices(int group) {
		return new ArrayList<>(groups.getOrDefault(group, Collections.emptyList()));
	}

	/** Returns the tokens of the group (empty if the group did not match). */
	public List<IToken> groupTokens(int group) {
		List<IToken> result = new ArrayList<>();
		for (int index : groups.getOrDefault(group, Collections.emptyList())) {
			result.add(tokens.get(index));
		}
		return result;
	}

	/** Returns the texts of the tokens of the group. */
	public List<String> groupTexts(int group) {
		List<String> result = new ArrayList<>();
		for (IToken token : groupTokens(group)) {
			result.add(token.getText());
		}
		return result;
	}

	/** Returns the concatenated texts of the tokens of the group ("" if the group did not match). */
	public String groupString(int group) {
		return String.join("", groupTexts(group));
	}

	/** Returns the matched texts. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens.subList(start, end)) {
			builder.append(token.getText()).append(' ');
		}
		return builder.toString().trim();
	}
}
