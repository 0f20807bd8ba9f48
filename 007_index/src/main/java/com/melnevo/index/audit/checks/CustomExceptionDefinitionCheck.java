/*
 * Finds class definitions whose declared base class looks like an exception type and stores one
 * finding per match. Type entities are selected by XPath and their tokens are scanned with a token
 * pattern. The last token of the captured base-class name is tested by its suffix, and the finding
 * spans from the entity's first token to that name.
 */
package com.melnevo.index.audit.checks;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Reports type definitions that inherit from an exception, error or throwable class. */
@Check(name = CustomExceptionDefinitionCheck.CHECK_NAME, groupName = CustomExceptionDefinitionCheck.GROUP_NAME, defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.VB,
		ELanguage.CS, ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CustomExceptionDefinitionCheck extends EntityTokenPatternCheckBase {

	/** The name of the check. */
	public static final String CHECK_NAME = "Custom Exception Definition";

	/** The group of the check. */
	public static final String GROUP_NAME = "Exception Handling";

	/** The prefix of the finding message. */
	public static final String MESSAGE_PREFIX = "Custom Exception Definition which inherits from: ";

	/** The pattern group that contains the base class tokens. */
	private static final int BASE_CLASS_GROUP_INDEX = 0;

	// Selects TYPE nodes at any depth of the syntax tree.
	@Override
	protected String getXPathSelectionString() {
		return "//TYPE";
	}

	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		TokenPattern pattern = getFindingPattern();

		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(BASE_CLASS_GROUP_INDEX);

			// if there is no name, we did not receive a complete match
			// so we cancel the mission here
			IToken baseClassToken = CollectionUtils.getLast(matchedTokens);
			// Only the last token of a qualified base name is tested, so for 'extends
			// java.io.IOException' the captured tokens are java . io . IOException and
			// 'IOException' decides; a null last token means no name was captured.
			if (baseClassToken == null || !isExceptionClassName(baseClassToken)) {
				continue;
			}

			buildFinding(getFindingMessage(Collections.singletonList(baseClassToken)),
					buildLocation().betweenTokens(tokens.get(0), baseClassToken)).createAndStore();
		}
	}

	// Matches by suffix, so 'IOException' and 'AssertionError' count, while 'Throwable' must match
	// exactly and 'MyThrowable' does not.
	private static boolean isExceptionClassName(IToken token) {
		return token.getText().endsWith("Exception") || token.getText()
				.endsWith("Error") || token.getText()
				.equals("Throwable");
	}

	@Override
	protected TokenPattern getFindingPattern() {
		// Accepts Java 'extends', C# ':' and VB 'Inherits' after 'class Name', followed by a
		// dotted name that is captured in the base-class group.
		return new TokenPattern().sequence(ETokenType.CLASS, ETokenType.IDENTIFIER)
				.alternative(ETokenType.EXTENDS, ETokenType.COLON, ETokenType.INHERITS)
				.sequence(ETokenType.IDENTIFIER,
						new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
				.group(BASE_CLASS_GROUP_INDEX);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// With the single-token list built in processTokens this yields, for example, 'Custom
		// Exception Definition which inherits from: IOException'.
		return MESSAGE_PREFIX + tokens.stream().map(IToken::getText).collect(Collectors.joining(", "));
	}
}
