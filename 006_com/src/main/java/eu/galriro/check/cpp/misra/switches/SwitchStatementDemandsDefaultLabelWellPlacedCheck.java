package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.SwitchStatementUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds all defaults which are not the last clause of a switch statement and
 * reports a finding in that case. Optionally, the user can also allow the
 * default to be the first clause. If user allows `default` as first clause, a
 * finding shall be reported for any other occurence of `default` that is not
 * the last clause of the switch statement.
 */
@Check(parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, languages = { ELanguage.JAVA, ELanguage.CS,
		ELanguage.XTEND, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.OBJECTIVE_C }, description = "Switch statements should have a well-placed default label. Default "
				+ "labels are helpful to catch unexpected values "
				+ "or handle default actions for cases of special behaviour. "
				+ "By default, this check requires a default statement at the end of a switch block but optionally "
				+ "allows it to occur at its beginning.",

		defaultEnablement = EFindingEnablement.RED, groupName = "Readability", name = "Switch statement should have a well-placed default label")
@CheckRuleset(ruleset = ERuleset.MISRA, ruleId = "16.5")
public class SwitchStatementDemandsDefaultLabelWellPlacedCheck extends EntityCheckBase {

	@CheckOption(name = "Allow `default` as first label of switch statement", description = "Controls having `default` as first label of switch statement")
	private boolean allowDefaultAsFirstClauseOfSwitchStatement = false;

	@Override
	protected String getXPathSelectionString() {
		return "//*[subtype('switch')]";
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only direct META children of the switch are checked, so labels nested inside blocks are
		// not seen.
		List<ShallowEntity> labels = entity.getChildrenOfType(EShallowEntityType.META).stream()
				.filter(SwitchStatementUtils::isCaseOrDefault).collect(Collectors.toList());

		// This guard also stops labels.size() - 1 from being used on an empty list.
		if (labels.isEmpty()) {
			return;
		}

		// Example with labels [default, case 1, case 2]: by default indices 0 and 1 are checked
		// and the default is reported. With the option set, only index 1 is checked and nothing is
		// reported.
		int startIndex = 0;
		if (allowDefaultAsFirstClauseOfSwitchStatement) {
			startIndex = 1;
		}

		// goes through all labels (except the last one, where a default is
		// allowed) and reports a finding if it's a default
		for (int i = startIndex; i < labels.size() - 1; i++) {
			ShallowEntity label = labels.get(i);
			if (SwitchStatementUtils.isDefault(label)) {
				// The finding is placed on the label's start line, not on the whole switch.
				createFinding(getFindingMessage(), label.getStartLine());
			}
		}
	}

	private String getFindingMessage() {

		if (allowDefaultAsFirstClauseOfSwitchStatement) {
			// This message must stay consistent with the option that sets startIndex in
			// processEntity.
			return "`default` should be the first or last statement within `switch`";
		} else {
			return "`default` should be the last statement within `switch`";
		}
	}
}
