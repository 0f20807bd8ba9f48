package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A cursor over a token list for hand-written parsers: look at the current token and consume tokens.
 */
public class TokenStreamParser {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The index of the current token. */
	private int position = 0;

	/** Constructor. */
	public TokenStreamParser(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns whether all tokens are consumed. */
	public boolean isDone() {
		return position >= tokens.size();
	}

	/** Returns the number of consumed tokens (the index of the current token). */
	public int getConsumedTokenCount() {
		return position;
	}

	/** Returns the current token, or <code>null</code> if all are consumed. */
	public IToken currentToken() {
		if (isDone()) {
			return null;
		}
		return tokens.get(position);
	}

	/** Returns the type of the current token, or <code>null</code> if all are consumed. */
	public ETokenType currentType() {
		if (isDone()) {
			return null;
		}
		return tokens.get(position).getType();
	}

	/** Consumes all tokens. */
	public void skipToEnd() {
		position = tokens.size();
	}

	/** Consumes the current token if it has one of the types and returns it. */
	public Optional<IToken> consumeOneOrZeroOf(ETokenType... types) {
		return consumeOneOrZeroOf(Arrays.asList(types));
	}

	/** Consumes the current token if it has one of the types and returns it. */
	public Optional<IToken> consumeOneOrZeroOf(Collection<ETokenType> types) {
		if (isDone() || !types.contains(currentType())) {
			return Optional.empty();
		}
		return Optional.of(tokens.get(position++));
	}

	/**
	 * Consumes a parenthesized part starting at the current opening parenthesis. Returns whether the parentheses were
	 * balanced and the tokens between them. If the current token is no opening parenthesis, nothing is consumed and
	 * the result is (false, empty).
	 */
	public Pair<Boolean, List<IToken>> skipBalancedParentheses() {
		if (currentType() != ETokenType.LPAREN) {
			return new Pair<>(false, List.of());
		}
		int start = position;
		int depth = 0;
		while (!isDone()) {
			ETokenType type = currentType();
			position++;
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return new Pair<>(true, tokens.subList(start + 1, position - 1));
				}
			}
		}
		return new Pair<>(false, tokens.subList(start + 1, position));
	}
}
