package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Base class for elements of a {@link TokenPattern} that match exactly one token by a condition.
 */
public abstract class SingleTokenPatternBase {

	/** Returns whether the token matches. */
	public abstract boolean matchesToken(IToken token);
}
