/*
 * Reports log statements that build their message eagerly: any name after a dot that contains
 * "format", and any '+' token. The base class decides which statements reach processEntity. A
 * statement containing '->' is skipped as a whole. The loop keeps the previous token so it can
 * test the dot-then-name pair. A finding is created on each match, so one statement can receive
 * several findings on its first line.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.AvoidStringFormatInLogStatementsBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks for log statements that include String.format or other string formatting.
 */
@Check(name = "Avoid String.format or String formatting in log statements (Java)",
		description = "log statements should not include String.format or String formatting, because they can lead to unnecessary background operations even for disabled log levels",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.OFF,
		languages = { ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaAvoidStringFormatInLogStatementCheck extends AvoidStringFormatInLogStatementsBase {

	private static final String FINDING_MESSAGE_STRING_FORMAT = "Avoid using String.format or *.format in log statements";
	private static final String FINDING_MESSAGE_STRING_FORMATTING = "Avoid using String formatting in log statements";
	private static final String FORMAT_METHOD_NAME = "format";

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();
		// Seeding with the first token means the first pass compares the first token with itself,
		// so the first token alone can never raise the format finding.
		IToken lastToken = entityTokens.get(0);
		// Statements containing a lambda are not reported
		if (TokenStreamUtils.contains(entityTokens, ETokenType.ARROW)) {
			return;
		}
		for (IToken currentToken : entityTokens) {

			// A substring test, so names such as "formatted" also match, as long as a dot comes
			// right before them.
			if (lastToken.getType() == ETokenType.DOT && currentToken.getText().contains(FORMAT_METHOD_NAME)) {
				createFindingOnFirstLine(FINDING_MESSAGE_STRING_FORMAT, entity);
			}

			// Every '+' counts, with no check of what it joins; a message with two '+' gets two
			// findings.
			if (currentToken.getType() == ETokenType.PLUS) {
				createFindingOnFirstLine(FINDING_MESSAGE_STRING_FORMATTING, entity);
			}
			lastToken = currentToken;
		}
	}

}
