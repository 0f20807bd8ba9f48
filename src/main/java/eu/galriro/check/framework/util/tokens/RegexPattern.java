package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

/**
 * Matches one token whose text contains a match of a regular expression (use <code>^</code> and <code>$</code> to
 * match the whole text).
 */
public class RegexPattern extends SingleTokenPatternBase {

	/** The pattern. */
	private final Pattern pattern;

	/** Constructor. */
	public RegexPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	/** {@inheritDoc} */
	@Override
	public boolean matchesToken(IToken token) {
		return pattern.matcher(token.getText()).find();
	}

	/** Returns the regular expression. */
	@Override
	public String toString() {
		return pattern.pattern();
	}
}
