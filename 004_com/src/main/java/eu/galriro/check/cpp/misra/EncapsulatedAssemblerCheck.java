package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Rule Dir 4.3: Reports inline assembly code inside a method that is neither the
 * only content of its enclosing entity nor originates from a macro.
 */
@Check(name = "Assembler Encapsulation", description = "Isolation and encapsulation of assembly language is "
		+ "expected. Therefore Assembler should be directly enclosed by a (inline) method or capsulated as macro or as "
		+ "extern assembly function.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = {
				ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "Dir 4.3", ruleset = ERuleset.MISRA)
public class EncapsulatedAssemblerCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//*[subtype('inline assembler call')|subtype('inline assembler block')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// Any parent other than the module counts, not just methods; assembler at file level is
		// never reported.
		boolean isInMethod = entity.getParent().getType() != EShallowEntityType.MODULE;
		// Assembler that is the only child, for example the whole body of a function, is accepted.
		boolean isAlone = entity.getParent().getChildren().size() == 1;
		// Entities without start tokens are treated as macro-originated and never
		// reported. The short-circuit also keeps get(0) from running on an empty list.
		boolean hasMacroAsOrigin = entity.ownStartTokens().isEmpty()
				|| entity.ownStartTokens().get(0).getOriginId().equals("##macro##");

		if (isInMethod && !isAlone && !hasMacroAsOrigin) {
			createFinding("Isolation and encapsulation of assembly language is "
					+ "expected", entity.getStartLine(), entity.getEndLine());
		}

	}

}
