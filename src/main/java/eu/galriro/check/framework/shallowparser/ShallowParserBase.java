package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

/**
 * Base class of the shallow parsers with helpers for looking at the token list.
 */
/* package */ abstract class ShallowParserBase implements IShallowParser {

	/** The tokens being parsed. */
	protected List<IToken> tokens;

	/** Returns the type of the token at the index, or <code>null</code> outside the list. */
	protected ETokenType type(int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}

	/** Returns the text of the token at the index, or "" outside the list. */
	protected String text(int index) {
		if (index < 0 || index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText();
	}

	/** Returns whether the token at the index is a comment. */
	protected boolean isComment(int index) {
		ETokenType type = type(index);
		return type != null && type.getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}

	/** Returns the index of the first non-comment token at or after the index (at most end). */
	protected int skipComments(int index, int end) {
		int i = index;
		while (i < end && isComment(i)) {
			i++;
		}
		return i;
	}

	/** Creates an entity. */
	protected ShallowEntity entity(EShallowEntityType type, String subtype, String name, int start, int end,
			boolean completed, boolean continued, List<ShallowEntity> children) {
		return new ShallowEntity(type, subtype, name, tokens, start, end, completed, continued, children);
	}

	/** Creates an entity without children. */
	protected ShallowEntity leaf(EShallowEntityType type, String subtype, String name, int start, int end,
			boolean completed) {
		return entity(type, subtype, name, start, end, completed, false, Collections.emptyList());
	}
}
