/*
 * Flags the Python 2 print statement, where print is followed by its arguments without a call
 * parenthesis. It follows the same scheme as the exec check. A token pattern is searched in every
 * STATEMENT entity and reported with a constant message. The annotation registers the check for
 * Python, with the finding off by default.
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
 * DESCRIPTION covers four statement forms: a plain print, several arguments, redirection with >>,
 * and a trailing comma. Each is paired with its print_function equivalent.
 */
@Check(
	name = "Print Python 3 incompatible",
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
	languages = { ELanguage.PYTHON },
	groupName = "Python 3 Combatibility",
	defaultEnablement = EFindingEnablement.OFF,
	description = PrintCompatibilityPython3Check.DESCRIPTION
)
public class PrintCompatibilityPython3Check extends EntityTokenPatternCheckBase {
	
	//--------------------------------------------------------------------------

	protected static final String DESCRIPTION = "" +
		"```\n" +
		"# Python 2 only:\n" +
		"print 'Hello'\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 and 3:\n" +
		"print('Hello')\n" +
		"```\n" +
		"  \n" +
		"To print multiple strings, import ``print_function`` to prevent Py2 from interpreting it as a tuple:\n" +
		"```\n" +
		"# Python 2 only:\n" +
		"print 'Hello', 'Guido'\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 and 3:\n" +
		"from __future__ import print_function    # (at top of module)\n" +
		"\n" +
		"print('Hello', 'Guido')\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 only:\n" +
		"print >> sys.stderr, 'Hello'\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 and 3:\n" +
		"from __future__ import print_function\n" +
		"\n" +
		"print('Hello', file=sys.stderr)\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 only:\n" +
		"print 'Hello',\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 and 3:\n" +
		"from __future__ import print_function\n" +
		"\n" +
		"print('Hello', end='')\n" +
		"```\n" +
		"  \n" +
		"\n" +
		"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" +
		"\n" +
		"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	//--------------------------------------------------------------------------

	@Override
	protected TokenPattern getFindingPattern() {
		// The token must be exactly print and its next token must not be LPAREN. print 'Hello',
		// print 'Hello', 'Guido' and print >> sys.stderr, 'Hello' all match, because a string or
		// >> follows. print('Hello', end='') passes. The ^ and $ anchors keep names such as
		// printer or pprint out.
		return new TokenPattern().regex("^print$").group(0).notFollowedBy(ETokenType.LPAREN);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// Constant text; which of the print forms matched is not distinguished.
		return "Print method is used in an incompatible way";
	}

	@Override
	protected String getXPathSelectionString() {
		// Every STATEMENT entity at any depth is scanned, so a print inside a function or class
		// body is found as well.
		return "//STATEMENT";
	}

	//--------------------------------------------------------------------------

}
