package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Iterates in parallel over the tokens of the old and the new version of a changed code region.
 */
public class ParallelTokenListIterator {

	/** Iterates the tokens of the old version. */
	private final TypeAwareTokenListIterator oldTokenListIterator;

	/** Iterates the tokens of the new version. */
	private final TypeAwareTokenListIterator newTokenListIterator;

	/** Constructor. */
	public ParallelTokenListIterator(List<IToken> oldTokens, List<IToken> newTokens) {
		this.oldTokenListIterator = new TypeAwareTokenListIterator(oldTokens);
		this.newTokenListIterator = new TypeAwareTokenListIterator(newTokens);
	}

	/** Returns the iterator of the old version. */
	public TypeAwareTokenListIterator getOldTokenListIterator() {
		return oldTokenListIterator;
	}

	/** Returns the iterator of the new version. */
	public TypeAwareTokenListIterator getNewTokenListIterator() {
		return newTokenListIterator;
	}

	/** Returns whether both versions have a token at their current position. */
	public boolean hasMoreTokens() {
		return oldTokenListIterator.hasCurrentToken() && newTokenListIterator.hasCurrentToken();
	}

	/** Moves both iterators to their next token. */
	public void next() {
		oldTokenListIterator.incTokenPos(1);
		newTokenListIterator.incTokenPos(1);
	}

	/** Returns whether the current tokens of both versions have the same text and type. */
	public boolean tokenNameAndTypesEqual() {
		IToken oldToken = oldTokenListIterator.getCurrentToken();
		IToken newToken = newTokenListIterator.getCurrentToken();
		return oldToken.getType() == newToken.getType() && oldToken.getText().equals(newToken.getText());
	}

	/**
	 * Returns whether in both versions the tokens starting at the given offset from the current position have the
	 * given types.
	 */
	public boolean bothMatchTypeSequence(int offset, ETokenType... types) {
		return oldTokenListIterator.matchesTypeSequence(offset, types)
				&& newTokenListIterator.matchesTypeSequence(offset, types);
	}

	/** Returns whether in both versions the pattern matches at the given offset from the current position. */
	public boolean bothMatchTypePattern(int offset, TokenTypePattern pattern) {
		return oldTokenListIterator.matchesTypePattern(offset, pattern)
				&& newTokenListIterator.matchesTypePattern(offset, pattern);
	}
}
