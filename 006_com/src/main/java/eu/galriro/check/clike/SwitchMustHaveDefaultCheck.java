/*
 * Flags switch entities that lack a default case. The XPath preselects switches with no direct
 * default child. processEntity then skips switches with no case children, and in C++ it skips
 * those whose first case starts with case followed by an identifier. Every other switch gets a
 * finding.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

/** Finds switch statements without a default case. */
@Check(name = "Switch statement without default case", description = "`switch` statements should have a `default` case.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.JAVA,
		ELanguage.CS,
		ELanguage.XTEND, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "16.4", ruleset = ERuleset.MISRA)
public class SwitchMustHaveDefaultCheck extends EntityFindingCheckBase {

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// Only direct children with subtype case are collected. Statements nested inside a case
		// are not visited.
		List<ShallowEntity> cases = entity.getChildren().stream()
				.filter(entityChild -> entityChild.getSubtype().equals("case"))
				.collect(Collectors.toList());

		// A switch without case children is skipped, so an empty switch body never yields a
		// finding.
		if (cases.isEmpty()) {
			return;
		} else if (context.getLanguage() == ELanguage.CPP
				&& TokenStreamUtils.startsWith(cases.get(0).ownStartTokens(),
						ETokenType.CASE, ETokenType.IDENTIFIER)) {
			// Only the first case's start tokens are tested. If they begin with case and an
			// identifier in C++, the whole switch is exempt.
			return;
		}

		createFinding(getFindingMessage(entity), entity);
	}

	@Override
	protected String getXPathSelectionString() {
		// Any entity of subtype switch, not only statements, is selected if it has no direct child
		// of subtype default. processEntity can only narrow this set further.
		return "//*[subtype('switch') and not(node()[subtype('default')])]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "`switch` statements should have a `default` case";
	}
}
