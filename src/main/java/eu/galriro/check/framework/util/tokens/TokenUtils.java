package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for single tokens.
 */
public final class TokenUtils {

	/** No instances. */
	private TokenUtils() {
	}

	/** Returns whether both tokens are <code>null</code> or have the same type and text. */
	public static boolean isEqualTypeAndText(IToken token1, IToken token2) {
		if (token1 == null || token2 == null) {
			return token1 == token2;
		}
		return token1.getType() == token2.getType() && token1.getText().equals(token2.getText());
	}

	/** Returns whether the token is a comment. */
	public static boolean isCommentToken(IToken token) {
		return token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}
}
