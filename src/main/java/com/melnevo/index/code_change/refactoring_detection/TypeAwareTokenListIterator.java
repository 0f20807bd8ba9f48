package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Iterates over a list of tokens and allows to check the token types around the current position.
 */
public class TypeAwareTokenListIterator {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The current position. */
	private int tokenPos = 0;

	/** Constructor. */
	public TypeAwareTokenListIterator(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns the number of tokens. */
	public int size() {
		return tokens.size();
	}

	/** Returns the current position. */
	public int getTokenPos() {
		return tokenPos;
	}

	/** Sets the current position. */
	public void setTokenPos(int tokenPos) {
		this.tokenPos = tokenPos;
	}

	/** Moves the current position by the given number of tokens. */
	public void incTokenPos(int increment) {
		tokenPos += increment;
	}

	/** Returns whether the current position is within the tokens. */
	public boolean hasCurrentToken() {
		return isValidPosition(tokenPos);
	}

	/** Returns the token at the current position. */
	public IToken getCurrentToken() {
		return tokens.get(tokenPos);
	}

	/** Returns the token at the given position. */
	public IToken getToken(int position) {
		return tokens.get(position);
	}

	/**
	 * Returns whether the tokens starting at the given offset from the current position have the given types, in
	 * order.
	 */
	public boolean matchesTypeSequence(int offset, ETokenType... types) {
		int start = tokenPos + offset;
		for (int i = 0; i < types.length; i++) {
			if (!isValidPosition(start + i) || tokens.get(start + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the given pattern matches the tokens starting at the given offset from the current position. */
	public boolean matchesTypePattern(int offset, TokenTypePattern pattern) {
		int start = tokenPos + offset;
		if (!isValidPosition(start)) {
			return false;
		}
		// only the first match is relevant: it must begin at the start position
		for (List<IToken> match : pattern.matchAll(tokens.subList(start, tokens.size()))) {
			return !match.isEmpty() && match.get(0) == tokens.get(start);
		}
		return false;
	}

	/** Returns whether the given position is within the tokens. */
	private boolean isValidPosition(int position) {
		return position >= 0 && position < tokens.size();
	}
}
