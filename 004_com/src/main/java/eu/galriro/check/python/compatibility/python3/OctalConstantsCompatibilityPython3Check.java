/*
 * Flags Python 2 octal literals written with a bare leading zero, such as 0644, as opposed to the
 * 0o644 form. The pattern expects such a literal as a token spelled exactly 0, followed directly
 * by an INTEGER_LITERAL token. Matches are looked for in each STATEMENT and reported with a fixed
 * message.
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

@Check(
	name = "Octal constants Python 3 incompatible",
	parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE },
	languages = { ELanguage.PYTHON },
	groupName = "Python 3 Combatibility",
	defaultEnablement = EFindingEnablement.OFF,
	description = OctalConstantsCompatibilityPython3Check.DESCRIPTION
)
public class OctalConstantsCompatibilityPython3Check extends EntityTokenPatternCheckBase {
	
	//--------------------------------------------------------------------------

	protected static final String DESCRIPTION = "" +
		"```\n" +
		"0644     # Python 2 only\n" +
		"```\n" +
		"  \n" +
		"```\n" +
		"0o644    # Python 2 and 3\n" +
		"```\n" +
		"  \n" +
		"\n" +
		"See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" +
		"\n" +
		"[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

	//--------------------------------------------------------------------------

	@Override
	protected TokenPattern getFindingPattern() {
		// For 0644 the pattern needs the tokens 0 then 644. A lone 0, as in x = 0, fails because
		// an integer literal must follow it. The ^0$ anchor means a first token such as 00 or
		// 0o644 does not qualify.
		return new TokenPattern().sequence(new RegexPattern("^0$"), ETokenType.INTEGER_LITERAL).group(0);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The tokens are ignored; the message is the same for every match.
		return "Zero as octal prefix is not allowed in Python 3";
	}

	@Override
	protected String getXPathSelectionString() {
		// STATEMENT entities at any nesting depth are scanned.
		return "//STATEMENT";
	}

	//--------------------------------------------------------------------------

}
