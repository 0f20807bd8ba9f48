package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This check simply checks for function definitions that should be only
 * declared in an included file. It also prevents template or inline functions
 * to be checked since they are allowed to be defined in header files.
 */
@Check(name = "Methods should not be defined in a header file", description = "Do not put method definitions inside the class declaration, except for inline or template functions.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MethodDefinitionInHeaderCheck extends HeaderFileCheckBase {

	// function is not declared as template
	private static final String IS_NOT_TEMPLATE = "not(preceding-sibling::*[1][subtype('template')])";
	// function is not declared as inline
	private static final String IS_NOT_INLINE = "not(anytoken('" + ETokenType.INLINE.name() + "'))";

	private static final String IS_FUNCTION = "subtype('function')";

	/**
	 * Functions in non-template types that neither carry an INLINE token nor directly follow a
	 * template entity; the [1] in IS_NOT_TEMPLATE means only the immediately preceding sibling
	 * counts.
	 */
	private static final String WRONG_TYPE_FUNCTION = "//TYPE[" + IS_NOT_TEMPLATE + "]" + "/METHOD" + "[" + IS_FUNCTION
			+ " and " + IS_NOT_TEMPLATE + " and " + IS_NOT_INLINE + "]";
	/**
	 * Functions directly below the context node that are neither template nor inline.
	 */
	private static final String WRONG_FUNCTION = "./METHOD[" + IS_FUNCTION + " and " + IS_NOT_TEMPLATE + " and "
			+ IS_NOT_INLINE + "]";

	@Override
	public void executeHeaderCheck() throws CheckException {
		// Both selections are combined into one query with XPath union.
		List<ShallowEntity> definedMethods = select(WRONG_TYPE_FUNCTION + "|" + WRONG_FUNCTION);

		for (ShallowEntity method : definedMethods) {
			createFinding("`" + method.getName() + "` should not be defined in the header", method);
		}
	}

}
