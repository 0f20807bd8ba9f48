package eu.galriro.check.framework.scanner;

/**
 * A token produced by a scanner: its type, its text and where it stands in the scanned text.
 */
public interface IToken {

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the text of the token. */
	String getText();

	/** Returns the offset of the token's first character in the scanned text. */
	int getOffset();

	/** Returns the offset just after the token's last character (exclusive). */
	int getEndOffset();

	/** Returns the 0-based line number of the token's first character. */
	int getLineNumber();

	/** Returns the id of the token's origin, usually the uniform path of the scanned element. */
	String getOriginId();

	/** Returns the language of the token. */
	ELanguage getLanguage();
}
