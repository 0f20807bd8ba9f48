package eu.galriro.check.framework.scanner;

/**
 * Thrown by a scanner for text that it cannot turn into a token, e.g. an unknown character or an unterminated
 * literal. The scanner has moved past the offending text, so scanning can go on.
 */
public class ScannerException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The 0-based line of the problem. */
	private final int lineNumber;

	/** Constructor. */
	public ScannerException(String message, int lineNumber) {
		super(message);
		this.lineNumber = lineNumber;
	}

	/** Returns the 0-based line of the problem. */
	public int getLineNumber() {
		return lineNumber;
	}
}
