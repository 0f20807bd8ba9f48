/*
 * Reports a struct whose last member is declared as an identifier followed by empty brackets and a
 * semicolon, such as int data[];. The XPath hands over only the last child of each struct type
 * entity, and processEntity matches the pattern against that entity's tokens, then names the array
 * in the finding message.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * Rule 18.7: flexible array members shall not be declared.
 */
@Check(name = "Flexible array members", description = "Flexible array members shall not be used, because `sizeof` may "
		+ "behave in an unexpected way for other programmers.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "18.7", ruleset = ERuleset.MISRA)
public class FlexibleArrayMemberCheck extends EntityCheckBase {

	/** <code>identifier [] ;</code> at the end of the token stream */
	private static final TokenPattern FLEXIBLE_ARRAY_MEMBER_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.SEMICOLON)
			.endOfStream();

	@Override
	protected String getXPathSelectionString() {
		/* Selects the last entity of each struct declaration, i.e. where a flexible array member would be */
		return "(//TYPE[subtype('struct')]/child::node()[position()=last()])";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		context.getTokens();
		List<IToken> entityTokens = entity.includedTokens();
		// Because the pattern ends with endOfStream, it matches only when the four tokens end the
		// entity: for int data[]; the tokens data [ ] ; close the stream and match, while int
		// data[4]; does not, since a number sits between the brackets.
		if (FlexibleArrayMemberCheck.FLEXIBLE_ARRAY_MEMBER_PATTERN.matchesAnywhere(entityTokens)) {

			/* The token right before the first [ is the array identifier. */
			String arrayIdentifier = entityTokens
					.get(TokenStreamUtils.firstTokenOfType(entityTokens, ETokenType.LBRACK) - 1).getText();

			// Only the start line is reported, so a member written over several lines is marked at
			// its first line.
			createFinding("Flexible array member `" + arrayIdentifier + "` shall not be used", entity.getStartLine());
		}

	}
}
