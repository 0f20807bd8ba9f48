/*
 * Reports goto statements. The XPath selection picks statement entities whose name matches goto,
 * and the inherited check base turns each selected entity into a finding with a fixed message.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds usages of goto statements.
 */
@Check(name = "Usage of goto", description = "The usage of goto is discouraged as it leads to code that is hard to read.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.CPP, ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class GoToCheck extends EntityFirstLineFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// The match is on the statement's name rather than its subtype, so any STATEMENT entity
		// named goto is selected, however deeply it is nested.
		return "//STATEMENT[name-matches('goto')]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The entity is ignored, so every goto finding has the same text.
		return "Statement `goto` should not be used";
	}

}
