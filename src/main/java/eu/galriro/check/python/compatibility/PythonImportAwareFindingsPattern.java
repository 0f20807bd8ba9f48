package eu.galriro.check.python.compatibility;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * A token pattern for Python compatibility findings together with the import that makes the found code compatible
 * (findings are not reported in modules with that import) and the finding message.
 */
public class PythonImportAwareFindingsPattern {

	/** The pattern; group 0 holds the tokens of the finding. */
	private final TokenPattern pattern;

	/** The import (e.g. <code>__future__.division</code>) that exempts a module, or <code>null</code>. */
	private final String allowedIfImported;

	/** Creates the message for the tokens of a finding. */
	private final Function<List<IToken>, String> messageFunction;

	/** Constructor with a fixed message. */
	public PythonImportAwareFindingsPattern(TokenPattern pattern, String allowedIfImported, String message) {
		this(pattern, allowedIfImported, tokens -> message);
	}

	/** Constructor with a message created from the tokens of each finding. */
	public PythonImportAwareFindingsPattern(TokenPattern pattern, String allowedIfImported,
			Function<List<IToken>, String> messageFunction) {
		this.pattern = pattern;
		this.allowedIfImported = allowedIfImported;
		this.messageFunction = messageFunction;
	}

	/** Constructor for uses of a built-in name (not as attribute, e.g. not <code>x.long</code>). */
	public PythonImportAwareFindingsPattern(String builtInName, String allowedIfImported, String message) {
		this(new TokenPattern().notPrecededBy(ETokenType.DOT).regex("^" + Pattern.quote(builtInName) + "$").group(0),
				allowedIfImported, message);
	}

	/** Returns the pattern. */
	public TokenPattern getPattern() {
		return pattern;
	}

	/** Returns the import that exempts a module, or <code>null</code>. */
	public String getAllowedIfImported() {
		return allowedIfImported;
	}

	/** Returns the message for the tokens of a finding. */
	public String getMessage(List<IToken> tokens) {
		return messageFunction.apply(tokens);
	}
}
