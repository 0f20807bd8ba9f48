/*
 * Reports malformed switch statements by walking each switch, from the filtered, preprocessed
 * view, with a visitor. After the walk, if the visitor is not in its exit state, one finding is
 * raised at the visitor's current entity, using the visitor's own message. The check declares the
 * noreturn method extraction phase, and the visitor is handed the check context.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The switch shall be well-formed (i.e. all case clauses must be reached
 * unconditionally, there are no fall-through cases, etc.).
 */
@Check(parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, languages = ELanguage.CPP, description = "Switch statements should not contain unusual constructs, such as `case` statements in "
		+ "sub-conditions or `default` clauses before `case` clauses. Additionally, "
		+ "all `case` and `default` regions must be closed by an exit statement (such as `break`).",

		defaultEnablement = EFindingEnablement.YELLOW, groupName = "Bad practice", name = "Switch statements should not contain unexpected constructs", phases = {
				CppNoreturnMethodExtractorPhase.class })
@CheckRuleset(ruleset = ERuleset.MISRA, ruleId = "16.1")
public class SwitchStatementIsWellFormedCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//*[subtype('switch')]";
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		// Nested switches match as well, and each one is processed on its own.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// A new visitor for each switch keeps the state of one switch from leaking into the next.
		WellFormedCheckVisitor visitor = new WellFormedCheckVisitor(context);
		entity.traverse(visitor);

		// Raises at most one finding per switch, placed on the entity where the visitor stopped.
		if (!visitor.isInExitState()) {
			createFinding(visitor.getFindingMessage(), visitor.getCurrentEntity());
		}
	}

}
