/*
 * Reports C++ statements, methods and attributes whose own start tokens contain a C-style array
 * declaration. CppOnlyEntityCheckBase returns early for files that are not C++. The entities
 * chosen by getXPathSelectionString reach processEntity, which calls containsCStyleArrays. That
 * method collects each position where an identifier is followed by '[', and isArrayDeclaration
 * decides from the token just before it.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * C++11 entity check for c-style arrays in CPP
 */
@Check(name = "Avoid using c-style arrays in C++", description = "### C-style arrays should better be replaced by C++11 `std::array<>` instead, as it has many benefits:<br>\n"
		+ "1. It has no space overhead beyond what it needs to hold its elements.\n" + "2. It stores its values on the stack and can be initialized with an initializer list\n"
		+ "3. It knows its size (number of elements).\n" + "4. It doesn't convert to a pointer unless you explicitly ask it to.\n"
		+ "Standard array's features makes it attractive for embedded systems programming (performance-critical, or safety critical tasks)", groupName = "Bad practice", languages = { ELanguage.CPP }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoCStyleArraysCheck extends CppOnlyEntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //METHOD | //ATTRIBUTE";
	}

	/**
	 * Creates a finding if the entity contains a c-style array.
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		if (containsCStyleArrays(entity)) {
			// The finding marks only the start line of the entity, not its full range.
			createFinding("Avoid using C-style arrays", entity.getStartLine());
		}
	}

	/**
	 * Check for pre-conditions for c-style arrays
	 * 
	 */
	public boolean containsCStyleArrays(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// For the tokens `int a [ 3 ]` this yields [1]. An indexing expression such as `b [ i ]`
		// at the start of a statement yields [0].
		List<Integer> startPoints = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.IDENTIFIER, ETokenType.LBRACK);

		return isArrayDeclaration(startPoints, tokens);
	}

	private boolean isArrayDeclaration(List<Integer> startPoints, UnmodifiableList<IToken> tokens) {
		for (Integer index : startPoints) {
			// Index 0 has no preceding token, so a match at the very start is skipped. Otherwise
			// the first such match decides the result: it is true if the token before the
			// identifier is in the primitive or additional type token sets, and later matches are
			// never examined.
			if (index >= 1) {
				ETokenType tokenType = tokens.get(index - 1).getType();
				return CppLanguageFeatureParser.PRIMITIVE_TYPE_TOKENS.contains(tokenType)
						|| CppLanguageFeatureParser.ADDITIONAL_TYPE_TOKENS.contains(tokenType);
			}
		}
		return false;
	}
}
