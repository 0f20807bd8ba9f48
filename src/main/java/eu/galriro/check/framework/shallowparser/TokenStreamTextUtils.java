package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for the texts of token lists.
 */
public final class TokenStreamTextUtils {

	/** No instances. */
	private TokenStreamTextUtils() {
	}

	/** Returns the concatenated texts of the tokens. */
	public static String concatTokenTexts(List<IToken> tokens) {
		return concatTokenTexts(tokens, "");
	}

	/** Returns the texts of the tokens joined by the separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		return String.join(separator, getTokenTexts(tokens));
	}

	/** Returns the texts of the tokens. */
	public static List<String> getTokenTexts(List<IToken> tokens) {
		List<String> texts = new ArrayList<>();
		for (IToken token : tokens) {
			texts.add(token.getText());
		}
		return texts;
	}

	/** Returns the indices of all tokens whose text equals the given text. */
	public static List<Integer> findAll(List<IToken> tokens, String text) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equals(text)) {
				result.add(i);
			}
		}
		return result;
	}
}
