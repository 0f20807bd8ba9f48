package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks that all exit paths of a non-void function return a value.
 * 
 * Note: This implementation does not handle functions of the form <code>[[noreturn]] void f()</code>
 * 
 */
@Check(name = "Non-void function should return a value", description = "Non-void functions should return a value", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "17.4", ruleset = ERuleset.MISRA)
public class AllExitPathsReturnValueCheck extends FilteredAndPreprocessedEntityCheckBase {

	/** Method subtypes that are skipped by this check. */
	private static final Set<String> SUBTYPES_TO_SKIP = CollectionUtils.asHashSet("constructor", "constructor declaration", "destructor",
			"destructor declaration", "method declaration", "function declaration", "operator declaration",
			"lambda expression");

	@Override
	protected String getXPathSelectionString() {
		return "//" + EShallowEntityType.METHOD;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		boolean isFunctionDeclaration = LanguageFeatureParser.CPP.isFunctionDeclaration(entity);
		boolean isVirtual = LanguageFeatureParser.CPP.isVirtual(entity);
		boolean isFunctionOfTypeToSkip = AllExitPathsReturnValueCheck.SUBTYPES_TO_SKIP.contains(entity.getSubtype());

		// Declarations have no body to check, and virtual methods, constructors, destructors and
		// lambdas never produce findings here.
		if (isFunctionDeclaration || isVirtual || isFunctionOfTypeToSkip) {
			return;
		}

		if (LanguageFeatureParser.CPP.hasVoidReturnType(entity)) {
			return;
		}

		// The descendant axis also picks up return statements inside nested entities of the
		// function body.
		List<ShallowEntity> returnStatements = select(entity, "descendant::" + EShallowEntityType.STATEMENT + "[name-matches('"
				+ "return" + "')]");

		// No control flow is analysed: a single return anywhere is enough to avoid the
		// whole-function finding.
		if (CollectionUtils.isNullOrEmpty(returnStatements)) {
			/* If there are no return statements at all create a finding for the whole function */
			createFindingForEntity(entity, entity);
		} else {
			for (ShallowEntity returnStatement : returnStatements) {
				if (isInNestedFunction(returnStatement, entity)) {
					continue;
				}
				checkReturnStatement(returnStatement, entity);
			}
		}

	}

	/** Returns whether the statement belongs to a function nested inside the given function, e.g. a lambda. */
	private static boolean isInNestedFunction(ShallowEntity statement, ShallowEntity functionEntity) {
		ShallowEntity parent = statement.getParent();
		while (parent != null && parent != functionEntity) {
			if (parent.getType() == EShallowEntityType.METHOD) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/** Creates the finding on the first line of the given entity */
	private void createFindingForEntity(ShallowEntity functionEntity, ShallowEntity findingsEntity)
			throws CheckException {
		createFindingOnFirstLine("Non-void function `" + functionEntity.getName() + "` should return a value",
				findingsEntity);
	}

	/**
	 * This method checks the return statement of a non-void function and creates a finding if necessary.
	 * 
	 * If the statement has fewer than two tokens or its second token is a
	 * semicolon, the statement does not return a value.
	 */
	private void checkReturnStatement(ShallowEntity returnStatement, ShallowEntity functionEntity) throws CheckException {
		// Return statements that contain nested entities are not judged at all.
		if (returnStatement.hasChildren()) {
			return;
		}

		List<IToken> returnStartTokens = returnStatement.ownStartTokens();

		// "return;" has the semicolon as second token. A size below 2 covers a statement holding
		// only the keyword.
		if (returnStartTokens.size() < 2 || returnStartTokens.get(1).getType() == ETokenType.SEMICOLON) {
			createFindingForEntity(functionEntity, returnStatement);
		}
	}

}
