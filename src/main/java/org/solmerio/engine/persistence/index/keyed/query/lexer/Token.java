package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** A token of a query, with its position in the query string. */
public class Token {

	/** The type. */
	private final EQueryTokenType type;

	/** The text; for string literals the unquoted value. */
	private final String text;

	/** The offset of the token in the query string (-1 for tokens inserted by a preprocessor). */
	private final int position;

	/** Constructor. */
	public Token(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/** Returns the type. */
	public EQueryTokenType getType() {
		return type;
	}

	/** Returns the text; for string literals the unquoted value. */
	public String getText() {
		return text;
	}

	/** Returns the offset of the token in the query string (-1 for tokens inserted by a preprocessor). */
	public int getPosition() {
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + "(" + text + ")@" + position;
	}
}
