package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility methods for reading information from shallow entities.
 */
public final class ShallowParsingUtils {

	/** No instances. */
	private ShallowParsingUtils() {
	}

	/** Returns the name tokens of the parameters of the method (the last identifier of each parameter). */
	public static List<IToken> extractParameterNameTokens(ShallowEntity method) {
		List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(method.ownStartTokens(), 0,
				ETokenType.LPAREN, ETokenType.RPAREN);
		List<IToken> result = new ArrayList<>();
		for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(parameterTokens, ETokenType.COMMA,
				Arrays.asList(ETokenType.LPAREN, ETokenType.LT, ETokenType.LBRACK),
				Arrays.asList(ETokenType.RPAREN, ETokenType.GT, ETokenType.RBRACK))) {
			int end = TokenStreamUtils.firstTokenOfType(parameter, ETokenType.EQ);
			List<IToken> head = end < 0 ? parameter : parameter.subList(0, end);
			int nameIndex = TokenStreamUtils.lastTokenOfType(head, ETokenType.IDENTIFIER);
			if (nameIndex >= 0) {
				result.add(head.get(nameIndex));
			}
		}
		return result;
	}

	/** Returns the tokens that name variables (identifiers starting with <code>$</code>, as in PHP). */
	public static List<IToken> extractVariableNameTokens(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.IDENTIFIER && token.getText().startsWith("$")) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns all statements without children among the entities and their descendants. */
	public static List<ShallowEntity> listPrimitiveStatements(List<ShallowEntity> entities) {
		return ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> entity.getType() == EShallowEntityType.STATEMENT && !entity.hasChildren());
	}

	/** Returns the types (outermost first) whose lines include the given 1-based line range. */
	public static List<ShallowEntity> getClassEntities(List<ShallowEntity> entities, int startLine, int endLine) {
		return ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() <= startLine
						&& endLine <= entity.getEndLine());
	}

	/** Returns the names of the attributes declared directly in the given types. */
	public static List<String> getClassAttributes(List<ShallowEntity> classEntities) {
		List<String> names = new ArrayList<>();
		for (ShallowEntity type : classEntities) {
			for (ShallowEntity child : type.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				if (child.getName() != null) {
					names.add(child.getName());
				}
			}
		}
		return names;
	}
}
