package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Base class of the type extractors of languages without a shallow parser: the types are the identifiers that follow
 * one of the words declaring a type (e.g. <code>class</code>).
 */
public abstract class KeywordTypeExtractorBase implements ITypeExtractor {

	/** The (lower-case) words that are followed by the name of a type. */
	private final Set<String> typeKeywords;

	/** Constructor. */
	protected KeywordTypeExtractorBase(Set<String> typeKeywords) {
		this.typeKeywords = typeKeywords;
	}

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = DependencyExtractorBase.getRawTokensWithoutComments(tokenElementInfo);
		List<Type> types = new ArrayList<>();
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER
					&& typeKeywords.contains(tokens.get(i - 1).getText().toLowerCase(Locale.ROOT))) {
				types.add(new Type(tokens.get(i).getText()));
			}
		}
		return types;
	}
}
