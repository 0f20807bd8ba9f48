/*
 * Flags C++ catch statements that do not catch by reference. The base class selects entities with
 * the XPath string and reports each match on its first line with a fixed message. The XPath filter
 * decides everything; there is no further per-entity logic.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finding check that searches for catch statements without the "&" character.
 */
@Check(name = "Exception not caught by reference", description = "The standard practice for handling exceptions is **\"throw by value, catch by reference**\". \nCatching an exception...\n"
		+ "* by **value** is costly, as the exception object needs to be copied. It also suffers from the slicing problem if higher-level exceptions are caught, so a loss of information is possible.\n"
		+ "* by **pointer** is also considered a bad practice. Although no full copy of the exception object is created, it leaves the memory management to the catch block, which is suboptimal. \n\n"
		+ "Therefore, it is recommended to catch by reference instead.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchExceptionByReferenceCheck extends EntityFirstLineFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// A catch statement containing any ELLIPSIS, AND or XOR token is excluded, so `catch
		// (...)` and catches with `&` produce no finding.
		return "//STATEMENT[subtype('catch') and not(anytoken('ELLIPSIS', 'AND', 'XOR'))]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// Every match gets the same text, regardless of what the entity contains.
		return "Exception should be caught by reference";
	}

}
