/*
 * Reformats brace-language source from its tokens, putting each statement on its own line indented
 * by one tab per open brace. format walks the scanned tokens once, tracking brace depth,
 * parenthesis depth and whether output sits at a line start, while needsSpace picks the separator
 * between two tokens on one line.
 */
package eu.galriro.check.framework.shallowparser.prettyprint;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.List;

/**
 * Pretty prints code of brace languages: one statement per line, indented by brace nesting, with the original token
 * texts and comments.
 */
public final class PrettyPrinter {

	/** The indentation of one nesting level. */
	private static final String INDENT = "\t";

	/** No instances. */
	private PrettyPrinter() {
	}

	/**
	 * Returns the pretty printed code.
	 * 
	 * @throws ShallowParserException
	 *             if the language cannot be pretty printed
	 */
	public static String format(String code, ELanguage language) throws ShallowParserException {
		if (!ShallowParserFactory.supportsLanguage(language) || language == ELanguage.PYTHON
				|| language == ELanguage.ABAP) {
			throw new ShallowParserException("Pretty printing is not supported for " + language);
		}
		List<IToken> tokens = ScannerUtils.getTokens(code, language);
		StringBuilder result = new StringBuilder();
		int depth = 0;
		int parenDepth = 0;
		boolean lineStart = true;
		IToken previous = null;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			// Depth drops before the closing brace is written, so the brace lines up with its
			// opening line; the clamp at zero keeps a stray brace from making the indent negative.
			if (type == ETokenType.RBRACE) {
				depth = Math.max(0, depth - 1);
				if (!lineStart) {
					result.append('\n');
					lineStart = true;
				}
			}
			boolean ownLine = type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE;
			if (ownLine && !lineStart) {
				result.append('\n');
				lineStart = true;
			}
			if (lineStart) {
				// Preprocessor lines start in column zero, whatever the brace depth.
				result.append(INDENT.repeat(ownLine ? 0 : depth));
			} else if (needsSpace(previous, token)) {
				result.append(' ');
			}
			result.append(token.getText());
			lineStart = false;

			if (type == ETokenType.LPAREN) {
				parenDepth++;
			} else if (type == ETokenType.RPAREN) {
				parenDepth = Math.max(0, parenDepth - 1);
			}
			boolean lineEnd = type == ETokenType.LBRACE || type == ETokenType.RBRACE || ownLine
					|| type.getTokenClass() == ETokenType.ETokenClass.COMMENT && !token.getText().startsWith("/*")
					|| (type == ETokenType.SEMICOLON && parenDepth == 0);
			// Depth grows after the brace is written, so the brace keeps its own line's indent and
			// only the following lines move in.
			if (type == ETokenType.LBRACE) {
				depth++;
			}
			if (lineEnd) {
				result.append('\n');
				lineStart = true;
			}
			previous = token;
		}
		if (!lineStart) {
			result.append('\n');
		}
		return result.toString();
	}

	/** Returns whether a space separates the two tokens. */
	private static boolean needsSpace(IToken previous, IToken token) {
		if (previous == null) {
			return false;
		}
		ETokenType before = previous.getType();
		ETokenType type = token.getType();
		if (type == ETokenType.SEMICOLON || type == ETokenType.COMMA || type == ETokenType.RPAREN
				|| type == ETokenType.RBRACK || type == ETokenType.DOT || type == ETokenType.SCOPE
				|| type == ETokenType.ARROW || type == ETokenType.PLUSPLUS || type == ETokenType.MINUSMINUS) {
			return false;
		}
		// An opening parenthesis or bracket right after an identifier attaches to it, as in f(x)
		// or a[i]; after anything else it takes a space.
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
			return before.getTokenClass() != ETokenType.ETokenClass.IDENTIFIER;
		}
		// No space follows an opening parenthesis or bracket, DOT, SCOPE, ARROW, NOT or TILDE, so
		// x.y stays joined.
		return !(before == ETokenType.LPAREN || before == ETokenType.LBRACK || before == ETokenType.DOT
				|| before == ETokenType.SCOPE || before == ETokenType.ARROW || before == ETokenType.NOT
				|| before == ETokenType.TILDE);
	}
}
