/*
 * Flags the Python 2 way of setting a metaclass, which is an assignment to __metaclass__. The
 * check searches the ATTRIBUTE entities chosen by getXPathSelectionString for the token pattern
 * from getFindingPattern. Each match is reported with a fixed message. The annotation registers
 * the check for Python, switched off by default.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * DESCRIPTION sets the Python 2 form beside the Python 3 metaclass keyword and the with_metaclass
 * helper that works on both versions.
 */
@Check(
	name = "Metaclasses Python 3 incompatible",
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
	languages = { ELanguage.PYTHON },
	groupName = "Python 3 Combatibility",
	defaultEnablement = EFindingEnablement.OFF,
	description = MetaclassesCompatibilityPython3Check.DESCRIPTION
)
public class MetaclassesCompatibilityPython3Check extends EntityTokenPatternCheckBase {
	
	//--------------------------------------------------------------------------

	protected static final String DESCRIPTION = "" +
		"```\n" +
		"class BaseForm(object):\n" +
		"    pass\n" +
		"\n" +
		"class FormType(type):\n" +
		"    pass\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 only:\n" +
		"class Form(BaseForm):\n" +
		"    __metaclass__ = FormType\n" +
		"    pass\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 3 only:\n" +
		"class Form(BaseForm, metaclass=FormType):\n" +
		"    pass\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 and 3:\n" +
		"from six import with_metaclass\n" +
		"# or\n" +
		"from future.utils import with_metaclass\n" +
		"\n" +
		"class Form(with_metaclass(FormType, BaseForm)):\n" +
		"    pass\n" +
		"```\n" +
		"\n" +
		"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" +
		"\n" +
		"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	//--------------------------------------------------------------------------

	@Override
	protected TokenPattern getFindingPattern() {
		// The name must match exactly and be followed directly by an EQ token. So __metaclass__ =
		// FormType is flagged, but a plain read such as x = __metaclass__ is not. group(0) sits
		// after the name element and before the EQ requirement.
		return new TokenPattern().regex("^__metaclass__$").group(0).sequence(ETokenType.EQ);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// Constant text; the matched tokens are not consulted.
		return "Metaclasses are used in an incompatible way";
	}

	@Override
	protected String getXPathSelectionString() {
		// Only ATTRIBUTE entities at any depth are searched, not every STATEMENT as in the exec
		// and print checks.
		return "//ATTRIBUTE";
	}

	//--------------------------------------------------------------------------

}
