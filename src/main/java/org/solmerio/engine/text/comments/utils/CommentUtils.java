package org.solmerio.engine.text.comments.utils;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/** Helper functions for comments in source code. */
public class CommentUtils {

	/** Returns the comment tokens among the given tokens, in their order. */
	public static List<IToken> getCommentTokens(List<? extends IToken> tokens) {
		List<IToken> comments = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				comments.add(token);
			}
		}
		return comments;
	}
}
