/*
 * Flags integer literals written with the Python 2 long suffix l or L, such as 1L or 0xFFL. The
 * pattern accepts two token shapes. One is an integer literal followed by a separate l or L token.
 * The other is a single token that starts with a digit and ends in l or L. The leading digit keeps
 * an identifier such as totalL from matching, and \w* also admits hex digits, x and underscores,
 * as in 0x1_FFL. The other overrides fix the scanned entities and the finding text. The annotation
 * registers the check for Python, switched off by default.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * The check runs only on Python sources and reports nothing until it is enabled. DESCRIPTION, a
 * constant as annotation values require, explains the change and shows integer type tests that
 * work on both versions.
 */
@Check(
	name = "Long integers Python 3 incompatible",
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
	languages = { ELanguage.PYTHON },
	groupName = "Python 3 Combatibility",
	defaultEnablement = EFindingEnablement.OFF,
	description = LongIntegersCompatibilityPython3Check.DESCRIPTION
)
public class LongIntegersCompatibilityPython3Check extends EntityTokenPatternCheckBase {
	
	//--------------------------------------------------------------------------

	protected static final String DESCRIPTION = "" +
		"Short integers are gone in Python 3 and ``long`` has become ``int`` (without the trailing ``L`` in the ``repr``).\n" +
		"```\n" +
		"# Python 2 only\n" +
		"k = 9223372036854775808L\n" +
		"\n" +
		"# Python 2 and 3:\n" +
		"k = 9223372036854775808\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 only\n" +
		"bigint = 1L\n" +
		"\n" +
		"# Python 2 and 3\n" +
		"from builtins import int\n" +
		"bigint = int(1)\n" +
		"```\n" +
		"  \n" +
		"To test whether a value is an integer (of any kind):\n" +
		"```\n" +
		"# Python 2 only:\n" +
		"if isinstance(x, (int, long)):\n" +
		"    ...\n" +
		"\n" +
		"# Python 3 only:\n" +
		"if isinstance(x, int):\n" +
		"    ...\n" +
		"\n" +
		"# Python 2 and 3: option 1\n" +
		"from builtins import int    # subclass of long on Py2\n" +
		"\n" +
		"if isinstance(x, int):             # matches both int and long on Py2\n" +
		"    ...\n" +
		"\n" +
		"# Python 2 and 3: option 2\n" +
		"from past.builtins import long\n" +
		"\n" +
		"if isinstance(x, (int, long)):\n" +
		"    ...\n" +
		"```\n" +
		"  \n" +
		"\n" +
		"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" +
		"\n" +
		"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	//--------------------------------------------------------------------------

	@Override
	protected TokenPattern getFindingPattern() {
		// The suffix of "1L" is either its own token "L" or "l" after the INTEGER_LITERAL "1", or
		// the end of a literal token such as "0xFFL"; the match is captured as group 0. A plain
		// literal like 9223372036854775808 is never matched.
		return new TokenPattern().alternative(
				new TokenPattern().sequence(ETokenType.INTEGER_LITERAL, new RegexPattern("^[lL]$")),
				new RegexPattern("^[0-9]\\w*[lL]$")).group(0);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens argument is ignored, so a suffix on 1L and on 0xFFL gives the same message.
		return "Long suffix is not supported in Python 3";
	}

	@Override
	protected String getXPathSelectionString() {
		// A literal is found wherever its enclosing STATEMENT entity sits, at any nesting depth,
		// since the selection uses the // axis.
		return "//STATEMENT";
	}

	//--------------------------------------------------------------------------

}
