/*
 * Flags the Python 2 form `except Type, name:` in Python statements. The pattern anchors on the
 * `except` keyword, steps over one parenthesised group and then looks for a comma in the tokens
 * that follow. Every finding carries the same fixed message.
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
 * Checks for catching exceptions incompatible between 
 * Python 2 and 3.
 * 
 */
@Check(name = "Cathing Exceptions Python 3 incompatible", description = CatchExceptionsCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Combatibility" , defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.PYTHON }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchExceptionsCompatibilityPython3Check extends EntityTokenPatternCheckBase {
    /**
     * Description for the check
     */
    protected final static String DESCRIPTION = 
            "```\n" +
            "# Python 2 only:\n" +
            "try:\n" +
            "    ...\n" +
            "except ValueError, e:\n" +
            "    ...\n" +
            "```\n" +
            "  \n" +
            "```\n" +
            "# Python 2 and 3:\n" +
            "try:\n" +
            "    ...\n" +
            "except ValueError as e:\n" +
            "    ...\n" +
            "```\n" +
            "  \n" +
            "\n" +
            "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n\n" +
            "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

    @Override
    protected TokenPattern getFindingPattern() {
        // Group 0 is only the `except` keyword, so that is where a finding points. In `except (A,
        // B) as e:` the commas sit inside the skipped parentheses, so they are not the comma the
        // pattern looks for.
        return new TokenPattern()
                .sequence(ETokenType.EXCEPT)
                .group(0)
                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
                .skipTo(ETokenType.COMMA);
    }

    @Override
    protected String getFindingMessage(List<IToken> tokens) {
        // The tokens are ignored, so every finding has the same text whatever exception names
        // appear.
        return "Catching exceptions is used in an incompatible way";
    }

    @Override
    protected String getXPathSelectionString() {
        // Selects each STATEMENT node at any depth of the tree for matching.
        return "//STATEMENT";
    }
}
