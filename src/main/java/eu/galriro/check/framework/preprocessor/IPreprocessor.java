package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * A preprocessor transforms the scanned tokens of a file before they are parsed.
 */
public interface IPreprocessor {

	/** Returns the preprocessed tokens of the file with the given uniform path. */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);
}
