/*
 * Flags Python 2 exec statements, where exec is followed by its code without a call parenthesis.
 * The class gives its base check three things: an XPath that chooses the syntax entities to scan,
 * a token pattern to look for in them, and the finding message. The annotation registers the check
 * for Python only, switched off by default, with DESCRIPTION as its explanation.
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
 * Annotation values must be compile-time constants, so DESCRIPTION is a static final String built
 * only from literals; the Markdown text holds before/after examples for each exec form.
 */
@Check(
	name = "Exec Python 3 incompatible",
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
	languages = { ELanguage.PYTHON },
	groupName = "Python 3 Combatibility",
	defaultEnablement = EFindingEnablement.OFF,
	description = ExecCompatibilityPython3Check.DESCRIPTION
)
public class ExecCompatibilityPython3Check extends EntityTokenPatternCheckBase {
	
	//--------------------------------------------------------------------------

	protected static final String DESCRIPTION = "" +
		"```\n" +
		"# Python 2 only:\n" +
		"exec 'x = 10'\n" +
		"\n" +
		"# Python 2 and 3:\n" +
		"exec('x = 10')\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 only:\n" +
		"g = globals()\n" +
		"exec 'x = 10' in g\n" +
		"\n" +
		"# Python 2 and 3:\n" +
		"g = globals()\n" +
		"exec('x = 10', g)\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"# Python 2 only:\n" +
		"l = locals()\n" +
		"exec 'x = 10' in g, l\n" +
		"\n" +
		"# Python 2 and 3:\n" +
		"exec('x = 10', g, l)\n" +
		"```\n" +
		"  \n" +
		"But note that Py3's `exec()` is less powerful (and less dangerous) than Py2's `exec` statement.\n" +
		"\n" +
		"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" +
		"\n" +
		"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	//--------------------------------------------------------------------------

	@Override
	protected TokenPattern getFindingPattern() {
		// The token's text must be exactly exec and the next token must not be LPAREN. So exec 'x
		// = 10' and exec 'x = 10' in g are flagged, while exec('x = 10', g) passes. The ^ and $
		// anchors keep names such as execute from matching.
		return new TokenPattern().regex("^exec$").group(0).notFollowedBy(ETokenType.LPAREN);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The matched tokens are not read, so every finding carries the same text.
		return "Exec method is used in an incompatible way";
	}

	@Override
	protected String getXPathSelectionString() {
		// The // axis selects STATEMENT entities at any depth, including ones nested in functions
		// and classes.
		return "//STATEMENT";
	}

	//--------------------------------------------------------------------------

}
