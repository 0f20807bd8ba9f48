package eu.galriro.check.framework.typetracker;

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
 * Extracts the variables declared by entities of C-like languages: method parameters, attributes and local variables
 * (<code>Type name [= value], name2 ...;</code>).
 */
/* package */ class CLikeTypeInfoExtractor implements ITypeInfoExtractor {

	/** Subtypes of declaration entities. */
	private static final Set<String> DECLARATION_SUBTYPES = Set.of("local variable", "attribute", "global variable");

	/** Words that are modifiers and not part of a type. */
	private static final Set<String> MODIFIER_WORDS = Set.of("final", "static", "const", "volatile", "public",
			"private", "protected", "internal", "readonly", "transient", "extern", "mutable", "register", "ref", "out",
			"in", "params", "this", "var", "let", "auto", "constexpr", "inline", "abstract", "override", "virtual",
			"new", "unsafe", "fixed", "sealed");

	/** Nesting openers. */
	private static final List<ETokenType> OPENING = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Nesting closers. */
	private static final List<ETokenType> CLOSING = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.METHOD) {
			List<IToken> parameters = TokenStreamUtils.tokensBetweenWithNesting(tokens, 0, ETokenType.LPAREN,
					ETokenType.RPAREN);
			for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(parameters, ETokenType.COMMA, OPENING,
					CLOSING)) {
				addDeclaration(parameter, null, entity, result);
			}
			return result;
		}
		if (!DECLARATION_SUBTYPES.contains(entity.getSubtype())) {
			return result;
		}
		List<IToken> declaration = TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON);
		List<List<IToken>> declarators = TokenStreamUtils.splitWithNesting(declaration, ETokenType.COMMA, OPENING,
				CLOSING);
		String firstType = null;
		for (List<IToken> declarator : declarators) {
			firstType = addDeclaration(declarator, firstType, entity, result);
			if (firstType == null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Adds the variable of one declarator. Returns the type of the declarator (used for following declarators without
	 * type), or <code>null</code> if the declarator declares nothing.
	 */
	private static String addDeclaration(List<IToken> declarator, String inheritedType, ShallowEntity entity,
			List<TypedVariable> result) {
		int end = TokenStreamUtils.firstTokenOfType(declarator, ETokenType.EQ);
		List<IToken> head = end < 0 ? declarator : declarator.subList(0, end);
		int nameIndex = lastIdentifierOutsideBrackets(head);
		if (nameIndex >= 0 && head.size() > nameIndex + 1 && head.get(nameIndex + 1).getType() != ETokenType.LBRACK) {
			// e.g. "int x[10]" has the name before the brackets; anything else after the name is no declaration
			return inheritedType;
		}
		if (nameIndex < 0) {
			return null;
		}
		List<IToken> modifiers = new ArrayList<>();
		StringBuilder type = new StringBuilder();
		boolean expectAnnotationName = false;
		for (IToken token : head.subList(0, nameIndex)) {
			if (MODIFIER_WORDS.contains(token.getText()) || token.getType() == ETokenType.AT_OPERATOR
					|| expectAnnotationName) {
				modifiers.add(token);
				expectAnnotationName = token.getType() == ETokenType.AT_OPERATOR;
			} else {
				type.append(token.getText());
			}
		}
		for (IToken token : head.subList(nameIndex + 1, head.size())) {
			type.append(token.getText());
		}
		String typeName = type.toString();
		if (typeName.isEmpty()) {
			if (inheritedType == null) {
				return null;
			}
			typeName = inheritedType;
		}
		result.add(new TypedVariable(head.get(nameIndex).getText(), typeName, modifiers, entity));
		return typeName.replaceAll("\\[\\w*\\]$", "");
	}

	/** Returns the index of the last identifier that is not inside brackets, or -1 if there is none. */
	private static int lastIdentifierOutsideBrackets(List<IToken> tokens) {
		int result = -1;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType tokenType = tokens.get(i).getType();
			if (tokenType == ETokenType.LBRACK) {
				depth++;
			} else if (tokenType == ETokenType.RBRACK) {
				depth--;
			} else if (depth == 0 && tokenType == ETokenType.IDENTIFIER) {
				result = i;
			}
		}
		return result;
	}
}
