package org.solmerio.engine.index.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Computes the changed lines between two elements from their tokens: the token sequences are
 * compared (so formatting changes that keep the tokens don't count), and the changed tokens are
 * mapped back to the lines they stand on.
 */
public class TokenBasedDiffer {

	/** Matches any line break, which is replaced within token texts. */
	private static final Pattern LINE_BREAK = Pattern.compile("\\R");

	/** Whether tokens are compared case sensitively. */
	private final boolean caseSensitive;

	/** Constructor. */
	public TokenBasedDiffer(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/** Returns the changed lines of both elements. */
	public DiffDescription performDiff(TokenElementInfo leftElement, TokenElementInfo rightElement) {
		List<IToken> leftTokens = getTokens(leftElement);
		List<IToken> rightTokens = getTokens(rightElement);

		// Each token becomes one "line", so the changed lines of the line diff are token indexes.
		DiffDescription tokenDiff = new LineBasedDiffer(false).performDiff(toLines(leftTokens), toLines(rightTokens));
		return new DiffDescription("token-based", toLineRegions(tokenDiff.getLeftChangeLines(), leftTokens),
				toLineRegions(tokenDiff.getRightChangeLines(), rightTokens));
	}

	/** Returns the tokens of the element. */
	private static List<IToken> getTokens(TokenElementInfo element) {
		List<IToken> tokens = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			tokens.add(token);
		}
		return tokens;
	}

	/** Joins the normalized texts of the tokens, one token per line. */
	private String toLines(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (IToken token : tokens) {
			if (!first) {
				builder.append('\n');
			}
			first = false;
			String text = LINE_BREAK.matcher(token.getText()).replaceAll(" ");
			if (!caseSensitive) {
				text = text.toLowerCase(Locale.ROOT);
			}
			builder.append(text);
		}
		return builder.toString();
	}

	/**
	 * Maps regions of token indexes (1-based pairs of first and last token) to regions of lines
	 * (1-based pairs of first and last line). An empty token region becomes an empty line region
	 * at the line of the token that follows it.
	 */
	private static List<Integer> toLineRegions(List<Integer> tokenRegions, List<IToken> tokens) {
		List<Integer> lineRegions = new ArrayList<>();
		for (int i = 0; i + 1 < tokenRegions.size(); i += 2) {
			int firstToken = tokenRegions.get(i);
			int lastToken = Math.min(tokenRegions.get(i + 1), tokens.size());
			if (firstToken > tokens.size() || lastToken < firstToken) {
				int line = getLineAfter(tokens, firstToken);
				lineRegions.add(line);
				lineRegions.add(line - 1);
				continue;
			}
			IToken last = tokens.get(lastToken - 1);
			lineRegions.add(tokens.get(firstToken - 1).getLineNumber() + 1);
			lineRegions.add(last.getLineNumber() + 1 + StringUtils.countLines(last.getText()) - 1);
		}
		return lineRegions;
	}

	/** Returns the line of the token with the given 1-based index, or the line after the last token. */
	private static int getLineAfter(List<IToken> tokens, int tokenIndex) {
		if (tokenIndex >= 1 && tokenIndex <= tokens.size()) {
			return tokens.get(tokenIndex - 1).getLineNumber() + 1;
		}
		if (tokens.isEmpty()) {
			return 1;
		}
		IToken last = tokens.get(tokens.size() - 1);
		return last.getLineNumber() + StringUtils.countLines(last.getText()) + 1;
	}
}
