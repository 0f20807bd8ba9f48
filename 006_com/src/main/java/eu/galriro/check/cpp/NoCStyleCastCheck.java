/*
 * Flags C++ statements whose own start tokens, joined into text, contain something shaped like a
 * C-style cast. The XPath in getXPathSelectionString narrows the statements by token type.
 * processEntity then calls containsCStyleCast, which runs C_STYLE_CAST_PATTERN over the
 * concatenated token texts. The pattern needs a parenthesized identifier with an optional trailing
 * '*', followed by an identifier that may itself be wrapped in parentheses.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * C++11 entity check for c-style casts in C++
 */
@Check(name = "No C-Style casts", description = "C-style casting should not be used. "
		+ "Contrary to C++ casting, e.g. `static_cast<>()`, c-style casting, e.g. `(int*) variable`, cannot be checked during the compile time and might fail or give you unexpected behaviour during runtime.", groupName = "Bad practice", languages = {
				ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoCStyleCastCheck extends CppOnlyEntityCheckBase {

	/** Pattern for a c-style cast */
	private static final Pattern C_STYLE_CAST_PATTERN = Pattern.compile("\\("
			+ CppLanguageFeatureParser.VALID_IDENTIFIER_PATTERN + "\\*?\\)\\(?("
			+ CppLanguageFeatureParser.VALID_IDENTIFIER_PATTERN + ")\\)?");

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getXPathSelectionString() {
		// Restricts the selection with the framework's anytoken test over LPAREN, RPAREN and
		// IDENTIFIER, so the regex runs only on statements that pass it.
		return "//STATEMENT[anytoken('" + ETokenType.LPAREN + "','" + ETokenType.RPAREN + "','"
				+ ETokenType.IDENTIFIER + "')]";
	}

	/**
	 * Check if a finding should be created
	 */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		if (containsCStyleCast(entity)) {
			createFinding("Avoid using c-style casts", entity.getStartLine());
		}

	}

	/**
	 * Check for pre-condition for c-style cast to happen
	 */
	public boolean containsCStyleCast(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// find() accepts a match anywhere in the text, so one cast inside a longer statement is
		// enough. Each statement still yields at most one finding.
		return C_STYLE_CAST_PATTERN.matcher(TokenStreamTextUtils.concatTokenTexts(tokens)).find();
	}

}
