/*
 * Reports switch statements that have fewer than two execution paths. A path is a run of adjacent
 * case or default labels among the switch's direct children in the filtered, preprocessed view.
 * Each selected switch is scanned once and gets at most one finding.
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
import eu.galriro.check.framework.util.SwitchStatementUtils;

/**
 * The switch statement shall have at least two switch-clauses. One switch-clause is confusing instead of an
 * if-statement.
 */
@Check(parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, languages = ELanguage.CPP, description = SwitchClauseNumberCheck.CHECK_DESCRIPTION,
        defaultEnablement = EFindingEnablement.YELLOW,
        groupName="Bad practice",
        name="Switch statement with single possible execution path")
@CheckRuleset(ruleset=ERuleset.MISRA, ruleId="16.6")
public class SwitchClauseNumberCheck extends EntityCheckBase {

    /* package */ static final String CHECK_DESCRIPTION =
            "Switch statements that only have one execution path (e.g. a single `case` statement) are confusing, as "
                    + "they can be replaced with a simple `if`-statement instead.";

    @Override
    protected String getXPathSelectionString() {
        // Matches any entity whose subtype is switch, whatever its entity type.
        return "//*[subtype('switch')]";
    }

    @Override
    protected ECodeViewOption getCodeViewOption() {
        return ECodeViewOption.FILTERED_PREPROCESSED;
    }

    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        // Counts runs of labels, not single labels. Children `case 1:`, `case 2:`, `x();`,
        // `break;` give 1: the first case adds one, the second follows a label and adds nothing,
        // and the statements add nothing. That switch is reported.
        int validCases = 0;
        boolean previousWasCase = false;
        for (ShallowEntity shallowEntity : entity.getChildren()) {
            boolean isCaseOrDefault = SwitchStatementUtils.isCaseOrDefault(shallowEntity);
            if (!previousWasCase && isCaseOrDefault) {
                validCases += 1;
            }
            // Any non-label child resets the flag, so the next label starts a new path.
            previousWasCase = isCaseOrDefault;
        }

        // A switch with no labels at all counts 0 and is reported as well.
        if (validCases < 2) {
            createFinding("`switch` has only one possible execution path", entity);
        }
    }
}
