package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

/**
 * This check disallows method definitions in headers (except templates and
 * 'inline' methods).
 * 
 * CPP Check: No Method Definitions in Headers
 */
@Check(name = "Methods should not be defined in a header file", description = "Do not put method definitions inside the class declaration, except for inline or template functions.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MethodDefinitionInHeaderCheck extends HeaderFileCheckBase {

	/** Method is not template */
	private static final String IS_NOT_TEMPLATE = "not(preceding-sibling::*[1][subtype('template')])";
	/** Method is not inline */
	private static final String IS_NOT_INLINE = "not(anytoken('" + ETokenType.INLINE.name() + "'))";
	/** Method is function */
	private static final String IS_FUNCTION = "subtype('function')";

	/**
	 * Matches all incorrect method declarations: <br>
	 * (1) Is inside a non-template class <br>
	 * (2) Is a function <br>
	 * (3) Is not a template <br>
	 * (4) Is not inline
	 */
	private static final String WRONG_TYPE_FUNCTION = "//TYPE[" + IS_NOT_TEMPLATE + "]" + "/METHOD[" + IS_FUNCTION
			+ " and " + IS_NOT_TEMPLATE + " and " + IS_NOT_INLINE + "]";

	/** Matches all top-level method declarations which are functions and neither template nor inline */
	private static final String WRONG_FUNCTION = "./METHOD[" + IS_FUNCTION + " and " + IS_NOT_TEMPLATE + " and "
			+ IS_NOT_INLINE + "]";

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// Entities are selected from the filtered, preprocessed code.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** Executes the check. */
	@Override
	public void executeHeaderCheck() throws CheckException {

		// Headers with a `.h` extension may hold C code, and those produce no findings.
		if (!CppLanguageFeatureParser.isCpp(context.getUniformPath(),
				context.getTokens(ECodeViewOption.FILTERED))) {
			return;
		}

		// Two selections are combined. The first holds functions defined in non-template classes,
		// unless they are templates or inline. The second holds every top-level function, unless it
		// is a template or inline.
		for (ShallowEntity entity : select(WRONG_TYPE_FUNCTION + "|" + WRONG_FUNCTION)) {
			createFinding("`" + entity.getName() + "` should not be defined in the header", entity);
		}
	}

}
