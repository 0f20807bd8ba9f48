/*
 * Flags methods named __nonzero__, the Python 2 truth hook that Python 3 replaced with __bool__.
 * Unlike the token-pattern checks beside it, this check extends a base that works on whole
 * entities. The XPath alone picks the methods and getFindingMessage supplies the text, with no
 * token matching step.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Registered for Python and off by default. DESCRIPTION shows the same class before and after
 * renaming the hook.
 */
@Check(
	name = "Non zero Python 3 incompatible",
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
	languages = { ELanguage.PYTHON },
	groupName = "Python 3 Combatibility",
	defaultEnablement = EFindingEnablement.OFF,
	description = NonZeroCompatibilityPython3Check.DESCRIPTION
)
public class NonZeroCompatibilityPython3Check extends EntityFindingCheckBase {
	
	//--------------------------------------------------------------------------

	protected static final String DESCRIPTION = "" +
		"```\n" +
		"# Python 2 only:\n" +
		"class AllOrNothing(object):\n" +
		"    def __init__(self, l):\n" +
		"        self.l = l\n" +
		"    def __nonzero__(self):\n" +
		"        return all(self.l)\n" +
		"\n" +
		"container = AllOrNothing([0, 100, 200])\n" +
		"assert not bool(container)\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 and 3:\n" +
		"from builtins import object\n" +
		"\n" +
		"class AllOrNothing(object):\n" +
		"    def __init__(self, l):\n" +
		"        self.l = l\n" +
		"    def __bool__(self):\n" +
		"        return all(self.l)\n" +
		"\n" +
		"container = AllOrNothing([0, 100, 200])\n" +
		"assert not bool(container)\n" +
		"```\n" +
		"\n" +
		"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" +
		"\n" +
		"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	//--------------------------------------------------------------------------

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The entity is not inspected, so every selected method gets the same message.
		return "Non zero method is not supported in Python 3";
	}

	@Override
	protected String getXPathSelectionString() {
		// The // axis searches METHOD entities at any depth and keeps those whose name passes
		// name-matches against __nonzero__.
		return "//METHOD[name-matches('__nonzero__')]";
	}

	//--------------------------------------------------------------------------

}
