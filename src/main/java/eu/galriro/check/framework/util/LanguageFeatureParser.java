package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The language feature parsers of the C-like languages.
 */
public final class LanguageFeatureParser {

	/** The parser for C/C++. */
	public static final CppLanguageFeatureParser CPP = new CppLanguageFeatureParser();

	/** The parser for Java. */
	public static final JavaLanguageFeatureParser JAVA = new JavaLanguageFeatureParser();

	/** The parser for C#. */
	public static final CsLanguageFeatureParser CS = new CsLanguageFeatureParser();

	/** No instances. */
	private LanguageFeatureParser() {
	}

	/** Language features of Java. */
	public static final class JavaLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

		/** Constructor. */
		private JavaLanguageFeatureParser() {
		}

		/** {@inheritDoc} */
		@Override
		protected Set<String> getConstantModifiers() {
			return Set.of("static", "final");
		}

		/** {@inheritDoc} */
		@Override
		protected int getRequiredConstantModifierCount() {
			return 2;
		}

		/** Returns the names of the type parameters of the type (e.g. <code>T</code> of <code>A&lt;T&gt;</code>). */
		public List<String> getGenericNames(ShallowEntity type) {
			List<String> names = new ArrayList<>();
			List<IToken> tokens = type.ownStartTokens();
			int start = -1;
			for (int i = 0; i < tokens.size(); i++) {
				if (tokens.get(i).getText().equals(type.getName()) && i + 1 < tokens.size()
						&& tokens.get(i + 1).getType() == ETokenType.LT) {
					start = i + 1;
					break;
				}
			}
			if (start < 0) {
				return names;
			}
			int depth = 0;
			boolean expectName = true;
			for (int i = start; i < tokens.size(); i++) {
				ETokenType tokenType = tokens.get(i).getType();
				if (tokenType == ETokenType.LT) {
					depth++;
				} else if (tokenType == ETokenType.GT) {
					depth--;
					if (depth == 0) {
						break;
					}
				} else if (depth == 1 && tokenType == ETokenType.COMMA) {
					expectName = true;
				} else if (depth == 1 && expectName && tokenType == ETokenType.IDENTIFIER) {
					names.add(tokens.get(i).getText());
					expectName = false;
				}
			}
			return names;
		}
	}

	/** Language features of C#. */
	public static final class CsLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

		/** Constructor. */
		private CsLanguageFeatureParser() {
		}

		/** {@inheritDoc} */
		@Override
		protected Set<String> getConstantModifiers() {
			return Set.of("const", "readonly");
		}

		/** {@inheritDoc} */
		@Override
		protected boolean isVariableLengthMarker(IToken token) {
			return "params".equals(token.getText());
		}

		/**
		 * Returns the argument tokens of a constructor's call of another constructor (<code>: base(...)</code> or
		 * <code>: this(...)</code>), including the call's name and parentheses; empty if there is none.
		 */
		public List<IToken> getBaseCallParameterTokens(ShallowEntity constructor) {
			List<IToken> tokens = constructor.ownStartTokens();
			int parameterListStart = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
			if (parameterListStart < 0) {
				return new ArrayList<>();
			}
			int parameterListEnd = TokenStreamUtils.findMatchingClosingToken(tokens, parameterListStart + 1,
					ETokenType.LPAREN, ETokenType.RPAREN);
			if (parameterListEnd < 0 || parameterListEnd + 2 >= tokens.size()
					|| tokens.get(parameterListEnd + 1).getType() != ETokenType.COLON) {
				return new ArrayList<>();
			}
			int callStart = parameterListEnd + 2;
			int callParen = TokenStreamUtils.firstTokenOfType(tokens, callStart, ETokenType.LPAREN);
			if (callParen < 0) {
				return new ArrayList<>();
			}
			int callEnd = TokenStreamUtils.findMatchingClosingToken(tokens, callParen + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (callEnd < 0) {
				return new ArrayList<>();
			}
			return new ArrayList<>(tokens.subList(callStart, callEnd + 1));
		}
	}
}
