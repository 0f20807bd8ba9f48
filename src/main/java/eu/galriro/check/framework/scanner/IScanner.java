package eu.galriro.check.framework.scanner;

import java.io.IOException;

/**
 * A scanner turns a text into a stream of {@link IToken tokens}.
 */
public interface IScanner {

	/**
	 * Returns the next token, or <code>null</code> at the end of the text.
	 * 
	 * @throws ScannerException
	 *             for text that is no valid token; the scanner has then skipped that text and may be called again
	 */
	IToken getNextToken() throws IOException, ScannerException;
}
