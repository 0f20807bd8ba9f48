package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for scanning texts.
 */
public final class ScannerUtils {

	/** The origin id used when none is given. */
	private static final String NO_ORIGIN = "";

	/** No instances. */
	private ScannerUtils() {
	}

	/**
	 * Reads all tokens of the scanner into the given list. Scanner exceptions are collected into the given list and do
	 * not stop the scanning.
	 */
	public static void readTokens(IScanner scanner, List<IToken> tokens, List<ScannerException> exceptions)
			throws IOException {
		while (true) {
			try {
				IToken token = scanner.getNextToken();
				if (token == null) {
					return;
				}
				tokens.add(token);
			} catch (ScannerException e) {
				exceptions.add(e);
			}
		}
	}

	/** Returns the tokens of the given text, skipping text that the scanner cannot read. */
	public static List<IToken> getTokens(String text, ELanguage language) {
		return getTokens(text, language, NO_ORIGIN);
	}

	/**
	 * Returns the tokens of the given text, skipping text that the scanner cannot read.
	 * 
	 * @param originId
	 *            the origin id of the tokens, usually the uniform path
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		List<IToken> tokens = new ArrayList<>();
		try {
			readTokens(ScannerFactory.newScanner(language, text, originId), tokens, new ArrayList<>());
		} catch (IOException e) {
			throw new AssertionError("Scanning a string cannot fail with an I/O error", e);
		}
		return tokens;
	}
}
