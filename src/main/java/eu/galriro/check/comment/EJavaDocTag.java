package eu.galriro.check.comment;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

/**
 * The Javadoc tags (block and inline) with the parameters each expects.
 */
public enum EJavaDocTag {

	/** <code>@param name description</code> */
	PARAM("param", EJavaDocParameter.PARAMETER_PARAMETER, EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>@return description</code> */
	RETURN("return", EJavaDocParameter.TEXT_PARAMETER),

	/** <code>@throws type description</code> */
	THROWS("throws", EJavaDocParameter.REFERENCE_PARAMETER, EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>@exception type description</code> */
	EXCEPTION("exception", EJavaDocParameter.REFERENCE_PARAMETER, EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>@see reference</code> */
	SEE("see", EJavaDocParameter.TEXT_PARAMETER),

	/** <code>@since version</code> */
	SINCE("since", EJavaDocParameter.TEXT_PARAMETER),

	/** <code>@author name</code> */
	AUTHOR("author", EJavaDocParameter.TEXT_PARAMETER),

	/** <code>@version version</code> */
	VERSION("version", EJavaDocParameter.TEXT_PARAMETER),

	/** <code>@deprecated description</code> */
	DEPRECATED("deprecated", EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>{@link reference label}</code> */
	LINK("link", EJavaDocParameter.REFERENCE_PARAMETER, EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>{@linkplain reference label}</code> */
	LINKPLAIN("linkplain", EJavaDocParameter.REFERENCE_PARAMETER, EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>{@code text}</code> */
	CODE("code", EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>{@literal text}</code> */
	LITERAL("literal", EJavaDocParameter.OPTIONAL_TEXT_PARAMETER),

	/** <code>{@value reference}</code> */
	VALUE("value", EJavaDocParameter.OPTIONAL_REFERENCE_PARAMETER),

	/** <code>{@inheritDoc}</code> */
	INHERIT_DOC("inheritDoc");

	/** The token types of Javadoc tags. */
	public static final EnumSet<ETokenType> TAG_TOKEN_TYPES = EnumSet.of(ETokenType.JAVADOC_TAG,
			ETokenType.JAVADOC_INLINE_TAG);

	/** The name of the tag without '@'. */
	private final String tagName;

	/** The parameters the tag expects. */
	private final List<EJavaDocParameter> parameters;

	/** Constructor. */
	EJavaDocTag(String tagName, EJavaDocParameter... parameters) {
		this.tagName = tagName;
		this.parameters = Arrays.asList(parameters);
	}

	/** Returns the tag of a tag token (such as <code>@param</code> or <code>{@link</code>), if it is known. */
	public static Optional<EJavaDocTag> getByTagName(IToken token) {
		String name = token.getText();
		if (name.startsWith("{")) {
			name = name.substring(1);
		}
		if (name.startsWith("@")) {
			name = name.substring(1);
		}
		for (EJavaDocTag tag : values()) {
			if (tag.tagName.equals(name)) {
				return Optional.of(tag);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns whether the tokens of a tag (starting with the tag token, for inline tags up to the closing brace) have
	 * the parameters the tag expects.
	 */
	public boolean check(List<IToken> tagTokens, ShallowEntity relatedEntity) {
		List<IToken> tokens = new ArrayList<>(tagTokens.subList(Math.min(1, tagTokens.size()), tagTokens.size()));
		if (!tagTokens.isEmpty() && tagTokens.get(0).getType() == ETokenType.JAVADOC_INLINE_TAG && !tokens.isEmpty()
				&& tokens.get(tokens.size() - 1).getType() == ETokenType.RBRACE) {
			tokens.remove(tokens.size() - 1);
		}
		while (!tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == ETokenType.EOL) {
			tokens.remove(tokens.size() - 1);
		}
		while (!tokens.isEmpty() && tokens.get(0).getType() == ETokenType.EOL) {
			tokens.remove(0);
		}
		TokenPattern pattern = new TokenPattern().beginningOfStream();
		for (EJavaDocParameter parameter : parameters) {
			pattern.repeated(ETokenType.EOL).sequence(parameter.getPattern(relatedEntity));
		}
		pattern.endOfStream();
		return pattern.matchesAnywhere(tokens);
	}

	/** Returns the tag as written, e.g. <code>@param</code>. */
	@Override
	public String toString() {
		return "@" + tagName;
	}
}
