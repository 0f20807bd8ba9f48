package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Language features of the C-like languages read from the tokens of shallow entities: parameters, declared names,
 * modifiers.
 */
public abstract class CLikeLanguageFeatureParserBase {

	/** Nesting openers within parameter lists. */
	protected static final List<ETokenType> OPENING = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Nesting closers within parameter lists. */
	protected static final List<ETokenType> CLOSING = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/** Returns the words that mark a constant. */
	protected abstract Set<String> getConstantModifiers();

	/** Returns whether the token starts a variable length argument list (e.g. <code>...</code>). */
	protected boolean isVariableLengthMarker(IToken token) {
		return token.getType() == ETokenType.ELLIPSIS;
	}

	/** Returns the tokens between the parentheses of the method's parameter list. */
	public List<IToken> getParameterTokens(ShallowEntity method) {
		return TokenStreamUtils.tokensBetweenWithNesting(method.ownStartTokens(), 0, ETokenType.LPAREN,
				ETokenType.RPAREN);
	}

	/** Returns the tokens of each parameter of the method (empty for no parameters or only <code>void</code>). */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity method) {
		List<IToken> parameterTokens = getParameterTokens(method);
		if (parameterTokens.size() == 1 && parameterTokens.get(0).getType() == ETokenType.VOID) {
			return new ArrayList<>();
		}
		return TokenStreamUtils.splitWithNesting(parameterTokens, ETokenType.COMMA, OPENING, CLOSING);
	}

	/** Returns whether the parameter tokens declare a variable length argument list. */
	public boolean hasVariableLengthArgumentList(List<IToken> parameterTokens) {
		for (IToken token : parameterTokens) {
			if (isVariableLengthMarker(token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name token of a declaration (the last identifier before an initializer or array brackets), or
	 * <code>null</code>.
	 */
	public IToken getVariableNameFromTokens(List<IToken> tokens) {
		int end = tokens.size();
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && (type == ETokenType.EQ || type == ETokenType.LBRACK || type == ETokenType.SEMICOLON
					|| type == ETokenType.COLON)) {
				end = i;
				break;
			}
			if (type == ETokenType.LT || type == ETokenType.LPAREN) {
				depth++;
			} else if ((type == ETokenType.GT || type == ETokenType.RPAREN) && depth > 0) {
				depth--;
			}
		}
		int index = TokenStreamUtils.lastTokenOfType(tokens.subList(0, end), ETokenType.IDENTIFIER);
		if (index < 0) {
			return null;
		}
		return tokens.get(index);
	}

	/** Returns the name tokens of all variables declared by the tokens (e.g. <code>int a = 1, b;</code>). */
	public List<IToken> getVariableNamesFromTokens(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (List<IToken> declarator : splitVariableTokens(TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON))) {
			IToken name = getVariableNameFromTokens(declarator);
			if (name != null) {
				result.add(name);
			}
		}
		return result;
	}

	/** Splits declaration tokens at the commas at nesting level 0. */
	public List<List<IToken>> splitVariableTokens(List<IToken> tokens) {
		return TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA, OPENING, CLOSING);
	}

	/** Returns whether the attribute is a constant. */
	public boolean isConstant(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.ATTRIBUTE) {
			return false;
		}
		List<IToken> tokens = entity.ownStartTokens();
		Set<String> modifiers = getConstantModifiers();
		int count = 0;
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.EQ) {
				break;
			}
			if (modifiers.contains(token.getText())) {
				count++;
			}
		}
		return count > 0 && count >= Math.min(modifiers.size(), getRequiredConstantModifierCount());
	}

	/** Returns how many of the constant modifiers must be present. */
	protected int getRequiredConstantModifierCount() {
		return 1;
	}
}
