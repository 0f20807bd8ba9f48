package eu.galriro.check.framework.util.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * Utility methods for C# checks.
 */
public final class CsCheckUtils {

	/** The separator of class and method names in reference keys. */
	private static final String SEPARATOR = "-";

	/** The arity recorded for method references (the method is used without being called). */
	private static final int REFERENCE_ARITY = -1;

	/** The token types after which an identifier can be a method group reference. */
	private static final Set<ETokenType> REFERENCE_PREDECESSORS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RETURN, ETokenType.DOT,
			ETokenType.QUESTION, ETokenType.COLON, ETokenType.EQGT);

	/** The token types before which an identifier can be a method group reference. */
	private static final Set<ETokenType> REFERENCE_SUCCESSORS = EnumSet.of(ETokenType.SEMICOLON, ETokenType.COMMA,
			ETokenType.RPAREN, ETokenType.COLON, ETokenType.RBRACE);

	/** No instances. */
	private CsCheckUtils() {
	}

	/**
	 * Records the method group references (method names used as values, e.g. <code>handler += OnClick;</code>) in the
	 * tokens under the key "className-methodName" with arity -1.
	 */
	public static void retrieveMethodReferences(String className, List<IToken> tokens,
			SetMap<String, Integer> methodCalls) {
		for (int i = 1; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER
					|| !REFERENCE_PREDECESSORS.contains(tokens.get(i - 1).getType())) {
				continue;
			}
			boolean atEnd = i + 1 >= tokens.size();
			if (atEnd || REFERENCE_SUCCESSORS.contains(tokens.get(i + 1).getType())) {
				String key = className.isEmpty() ? token.getText() : className + SEPARATOR + token.getText();
				methodCalls.add(key, REFERENCE_ARITY);
			}
		}
	}

	/** Returns the expressions in the braces of interpolated strings (<code>$"...{expr}..."</code>). */
	public static List<String> extractInterpolatedCalls(List<IToken> tokens) {
		List<String> expressions = new ArrayList<>();
		for (IToken token : tokens) {
			String text = token.getText();
			if (token.getType() != ETokenType.STRING_LITERAL || !text.startsWith("$")) {
				continue;
			}
			int depth = 0;
			int start = -1;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '{') {
					if (depth == 0 && i + 1 < text.length() && text.charAt(i + 1) == '{') {
						i++;
						continue;
					}
					if (depth == 0) {
						start = i + 1;
					}
					depth++;
				} else if (c == '}' && depth > 0) {
					depth--;
					if (depth == 0) {
						expressions.add(text.substring(start, i));
					}
				}
			}
		}
		return expressions;
	}

	/** Scans the expressions as C# code. */
	public static List<List<IToken>> tokenizeInterpolatedCalls(List<String> expressions) {
		List<List<IToken>> result = new ArrayList<>();
		for (String expression : expressions) {
			result.add(ScannerUtils.getTokens(expression, ELanguage.CS));
		}
		return result;
	}

	/** Returns whether the method is a program entry point (<code>static ... Main(...)</code>). */
	public static boolean isMainMethod(ShallowEntity method) {
		if (!"Main".equals(method.getName())) {
			return false;
		}
		for (IToken token : method.ownStartTokens()) {
			if (token.getType() == ETokenType.STATIC) {
				return true;
			}
		}
		return false;
	}
}
