package eu.galriro.check.comment;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.SingleTokenPatternBase;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents each possible parameter of a JavaDoc tag.
 */
public enum EJavaDocParameter {

	/**
	 * Expects a single word or number word token.
	 */
	SINGLE_WORD_PARAMETER("single word"),

	/**
	 * Expects at least one text token or nested braces, followed by any text tokens, line breaks or nested braces.
	 */
	TEXT_PARAMETER("text"),
	
	/** 
	 * Same as {@link #TEXT_PARAMETER}, but missing text is regarded as correct.
	 */
	OPTIONAL_TEXT_PARAMETER("optional text"),

	/**
	 * Expects a word or a reference.
	 * Pattern: (ETokenType.Word|ETokenType.Reference)
	 */
	REFERENCE_PARAMETER("reference"),
	
	/**
	 * Expects the parameter name, where the name may also be enclosed in '<' and '>'.
	 */
	PARAMETER_PARAMETER("parameter name"),
	
	/**
	 * Expects a word or a reference. Missing references and words are regarded as correct.
	 * Pattern: (ETokenType.Word|ETokenType.Reference)?
	 */
	OPTIONAL_REFERENCE_PARAMETER("optional reference");

	// Used for different TokenPatterns to indicate what is part of the JavaDoc tags
	public static final EnumSet<ETokenType> TEXT_TOKEN_TYPES = EnumSet.of(ETokenType.REFERENCE, ETokenType.WORD,
			ETokenType.NUMBER_WORD, ETokenType.AT);

	// Allows EOL as part of the TokenPattern. Needed for the description in tags
	public static final EnumSet<ETokenType> TEXT_TOKEN_TYPES_AND_EOL = EnumSet.of(ETokenType.REFERENCE, ETokenType.WORD,
			ETokenType.NUMBER_WORD, ETokenType.AT, ETokenType.EOL);

	// Used to skip text matching and instead consume nested JavaDoc tags
	public static final EnumSet<ETokenType> OPENING_TOKEN_TYPES = EnumSet.of(ETokenType.JAVADOC_INLINE_TAG, ETokenType.LBRACE);
	public static final EnumSet<ETokenType> CLOSING_TOKEN_TYPES = EnumSet.of(ETokenType.RBRACE);
	/**
	 * Skips from an inline tag or '{' to its matching '}', so braced content is consumed as one
	 * unit inside text parameters.
	 */
	public static final TokenPattern NESTED_BRACES = new TokenPattern().skipNested(OPENING_TOKEN_TYPES,
			CLOSING_TOKEN_TYPES, false);
	
	private final String parameterName;

	private EJavaDocParameter(String parameterName) {
		this.parameterName = parameterName;
	}

	/** 
	 * The related entity is used for context e.g. with {@link EJavaDocParameter#getParameterNames(ShallowEntity)}
	 * @return 
	 * 			The TokenPattern containing the different possible patterns for the javadoc parameter.
	 */
	public TokenPattern getPattern(ShallowEntity relatedEntity) {
		TokenPattern parameterPattern = new TokenPattern();

		switch (this) {
		case SINGLE_WORD_PARAMETER:
			parameterPattern.sequence(EnumSet.of(ETokenType.WORD, ETokenType.NUMBER_WORD));
			break;
		case OPTIONAL_TEXT_PARAMETER:
		case TEXT_PARAMETER:
			// The first token must be text or braces, never EOL, so a tag followed only by line
			// breaks does not match; EOL is accepted only after that first token.
			parameterPattern.repeatedAtLeastOnce(new TokenPattern()
							.alternative(TEXT_TOKEN_TYPES, NESTED_BRACES))
							.repeated(new TokenPattern()
							.alternative(TEXT_TOKEN_TYPES_AND_EOL, NESTED_BRACES));
			break;
			
		case OPTIONAL_REFERENCE_PARAMETER:
		case REFERENCE_PARAMETER:
			// Exactly one token, either a word or a reference.
			parameterPattern.sequence(EnumSet.of(ETokenType.WORD, ETokenType.REFERENCE));
			break;
			
		case PARAMETER_PARAMETER:
			// Method parameter names or type generic names; for any other entity the set is empty
			// and this pattern matches no token.
			Set<String> parameterNames = getParameterNames(relatedEntity);
			// The '<' and '>' are optional independently, so "<T>", "T" and "<T" all match.
			parameterPattern.optional(getStringMatcher("<")).sequence(getStringMatcher(parameterNames))
					.optional(getStringMatcher(">"));
			break;
		default:
			break;
		}
		// Relies on the constant name: any constant whose name starts with OPTIONAL gets its
		// pattern wrapped as optional, so renaming such a constant changes matching.
		if (this.name().startsWith("OPTIONAL")) {
			parameterPattern = new TokenPattern().optional(parameterPattern);
		}
		return parameterPattern;
	}

	/** Matches the given string only */
	private static SingleTokenPatternBase getStringMatcher(String string) {
		return getStringMatcher(CollectionUtils.asHashSet(string));
	}

	/** Matches any of the given strings */
	private static SingleTokenPatternBase getStringMatcher(Set<String> strings) {
		return new SingleTokenPatternBase() {

			@Override
			public boolean matchesToken(IToken token) {
				// Exact, case-sensitive comparison of the whole token text.
				return strings.contains(token.getText());
			}

			@Override
			public String toString() {
				return strings.toString();
			}
		};
	}

	/**
	 * Extract parameter/generic names if entity is method/type.
	 * 
	 * @return a set containing the names or an empty set if the type of entity wasn't method/type.
	 */
	private static Set<String> getParameterNames(ShallowEntity relatedEntity) {
		if (relatedEntity.getType() == EShallowEntityType.METHOD) {
			// Only identifier tokens of the parameter list are kept as names.
			return LanguageFeatureParser.JAVA.getParameterTokens(relatedEntity).stream()
					.filter((token) -> ETokenType.IDENTIFIER == token.getType())
					.map(IToken::getText).collect(Collectors.toSet());
		}
		if (relatedEntity.getType() == EShallowEntityType.TYPE) {
			return new HashSet<>(LanguageFeatureParser.JAVA.getGenericNames(relatedEntity));
		}
		return CollectionUtils.emptySet();
	}

	@Override
	public String toString() {
		// For example, SINGLE_WORD_PARAMETER prints as "<single word>".
		return "<" + parameterName + ">";
	}

}
