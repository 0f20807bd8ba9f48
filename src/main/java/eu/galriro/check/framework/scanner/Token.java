package eu.galriro.check.framework.scanner;

import java.io.Serializable;

/**
 * The plain, immutable {@link IToken} created by the scanners and by {@link ELanguage#createToken}. Tokens are
 * serializable, as extraction phases store them with their values.
 */
/* package */ final class Token implements IToken, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The type. */
	private final ETokenType type;

	/** The text. */
	private final String text;

	/** The start offset. */
	private final int offset;

	/** The 0-based line number. */
	private final int lineNumber;

	/** The origin id. */
	private final String originId;

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	/* package */ Token(ETokenType type, String text, int offset, int lineNumber, String originId, ELanguage language) {
		this.type = type;
		this.text = text;
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.originId = originId;
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public int getOffset() {
		return offset;
	}

	/** {@inheritDoc} */
	@Override
	public int getEndOffset() {
		return offset + text.length();
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public String getOriginId() {
		return originId;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns type, text and position for debugging. */
	@Override
	public String toString() {
		return type + " '" + text + "' @" + offset + " (line " + lineNumber + ")";
	}
}
