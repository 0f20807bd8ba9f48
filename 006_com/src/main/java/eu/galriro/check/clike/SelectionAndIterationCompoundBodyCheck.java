package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Finds selection and iteration statements that do not have a compound
 * statement
 */
@Check(name = "Missing braces for block statements", description = "Creates findings for statement blocks in loops and conditional statements "
		+ "that are not enclosed in braces - '{' and '}'.", groupName = "Formatting", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.ADA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.XTEND,
				ELanguage.SWIFT, ELanguage.RUST, ELanguage.PHP, ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.GROOVY,
				ELanguage.DELPHI, ELanguage.OSCRIPT, ELanguage.OBJECTIVE_C }, parameters = {
						ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "15.6", ruleset = ERuleset.MISRA)
public class SelectionAndIterationCompoundBodyCheck extends EntityCheckBase {

	@CheckOption(name = "Allow ifs without braces when a return follows", description = "Allow ifs without braces if a return follows on the same line")
	private boolean allowIfs = false;

	// A body-less statement that starts with one of these is a fragment and not the head of an if
	// or loop.
	private static final Set<ETokenType> NEGATIVE_START_SET = EnumSet.of(ETokenType.LPAREN, ETokenType.IDENTIFIER);
	// This builds an XPath disjunction. For the names "if" and "else if" the result is
	// "subtype('if') | subtype('else if')".
	private static final String IF_CONDITION_SUB_TYPE_NAMES_CONDITION = "subtype('"
			+ String.join("') | subtype('", SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES) + "')";
	private static final String LOOP_SUB_TYPE_NAMES_CONDITION = "subtype('"
			+ String.join("') | subtype('", SubTypeNames.LOOP_SUB_TYPE_NAMES) + "')";

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[" + IF_CONDITION_SUB_TYPE_NAMES_CONDITION + " | " + LOOP_SUB_TYPE_NAMES_CONDITION + "]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// A statement without children has no body whose braces could be checked.
		if (!entity.hasChildren()) {
			return;
		}

		if (entity.getChildren().get(0).getType() == EShallowEntityType.META) {
			// The children of this entity are meta entities so the statement ends with a compound statement
			return;
		}

		if (entity.getChildren().get(0).getRelativeStartTokenIndex() == 0) {
			// The first child starts directly in this entity so the statement starts with a compound statement
			return;
		}

		List<IToken> startTokens = entity.ownStartTokens();
		// The earlier returns do not guarantee start tokens, and checkLastTokenType below needs at
		// least one.
		CCSMAssert.isTrue(0 < startTokens.size(), "No tokens to check.");

		/*
		 * When the first token is an LPAREN or an IDENTIFIER, there are two
		 * statements in the shallow parse tree. The current statement only
		 * consists of tokens which are missing braces. If an IDENTIFIER is
		 * present, the statement is a do-while statement and the LPAREN is
		 * part of the while-statement. The other statement is the one preceding
		 * the missing braces.
		 *
		 * In the case of a huge statement spanning over multiple lines, the
		 * LPAREN is part of the previous statement with missing braces. This is
		 * not a bug but a known issue.
		 */
		Set<ETokenType> negativeStartSet = NEGATIVE_START_SET;
		if (negativeStartSet.contains(startTokens.get(0).getType())) {
			return;
		}

		// This applies only with the option enabled. "if (x) return;" on one line passes, while a
		// return on the next line, or a multi-line return, is still reported.
		if (allowIfs && (entity.getChildren().size() == 1)
				&& checkReturnStatement(entity.getChildren().get(0))) {
			return;
		}

		// The head must end right before the unbraced body, with ")", else or do. Any other last
		// token is not reported.
		if (checkLastTokenType(startTokens,
				EnumSet.of(ETokenType.RPAREN, ETokenType.ELSE, ETokenType.DO))) {
			createFinding(getStatementName(startTokens) + " statement without braces", entity.getStartLine());
		}

	}

	/** Checks if the last token of a statement is one of the expected types. */
	private static boolean checkLastTokenType(List<IToken> tokens, EnumSet<ETokenType> types) {
		// The caller must pass a non-empty list, and processEntity asserts this.
		return (types.contains(tokens.get(tokens.size() - 1).getType()));
	}

	/**
	 * Checks whether the given statement is a single-line return statement
	 * without children that starts on the same line as its parent. Returns
	 * <em>true</em> if so.
	 */
	private static boolean checkReturnStatement(ShallowEntity entity) {

		// getParent is not null here because the entity was taken from its parent's children.
		return !entity.hasChildren()
				&& entity.ownStartTokens().get(0).getType().equals(ETokenType.RETURN)
				&& entity.getParent().getStartLine() == entity.getStartLine()
				&& entity.getStartLine() == entity.getEndLine();
	}

	// The name is the token before the first "(", so "else if (x)" yields "if". A "(" at index 0
	// falls through to else or do, and "block" is returned when neither is found.
	private static String getStatementName(List<IToken> tokens) {
		String statementName = "block";
		int indexFirstLParen = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		int indexElseOrDo = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.ELSE, ETokenType.DO);

		if (indexFirstLParen > 0) {
			statementName = tokens.get(indexFirstLParen - 1).getText();
		} else if (indexElseOrDo != -1) {
			statementName = tokens.get(indexElseOrDo).getText();
		}

		return statementName;
	}
}
