/*
 * Flags calls of the Python 2 dict methods `iterkeys`, `itervalues` and `iteritems` in Python
 * statements. The pattern requires a dot, one of the three names and an empty argument list. The
 * selection string restricts matching to STATEMENT entities, and one fixed message serves all
 * three names. Unlike the import-aware checks it takes no import name, so the compatible forms
 * shown in the description are told apart only by their token shape.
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
 * Checks for iterations methods in dictionaries which are incompatible between 
 * Python 2 and 3.
 * 
 */
@Check(name = "Iterating through dicts Python 3 incompatible", description = DictIterationCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Combatibility", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.PYTHON }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DictIterationCompatibilityPython3Check extends EntityTokenPatternCheckBase {
    /**
     * Description for the check
     */
    protected final static String DESCRIPTION = 
            "```\n" + 
            "heights = {'Fred': 175, 'Anne': 166, 'Joe': 192}\n" + 
            "```\n" + 
            "  \n" + 
            "Iterable dict keys:\n" + 
            "```\n" + 
            "# Python 2 only:\n" + 
            "for key in heights.iterkeys():\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3:\n" + 
            "for key in heights:\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "Iterable dict values:\n" + 
            "```\n" + 
            "# Python 2 only:\n" + 
            "for value in heights.itervalues():\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Idiomatic Python 3\n" + 
            "for value in heights.values():    # extra memory overhead on Py2\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3: option 1\n" + 
            "from builtins import dict\n" +
            "\n" + 
            "heights = dict(Fred=175, Anne=166, Joe=192)\n" + 
            "for key in heights.values():    # efficient on Py2 and Py3\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3: option 2\n" + 
            "from builtins import itervalues\n" + 
            "# or\n" + 
            "from six import itervalues\n" + 
            "\n" + 
            "for key in itervalues(heights):\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "Iterable dict items:\n" + 
            "```\n" + 
            "# Python 2 only:\n" + 
            "for (key, value) in heights.iteritems():\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3: option 1\n" + 
            "for (key, value) in heights.items():    # inefficient on Py2    \n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3: option 2\n" + 
            "from future.utils import viewitems\n" +
            "\n" + 
            "for (key, value) in viewitems(heights):   # also behaves like a set\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3: option 3\n" + 
            "from future.utils import iteritems\n" + 
            "# or\n" + 
            "from six import iteritems\n" + 
            "\n" + 
            "for (key, value) in iteritems(heights):\n" + 
            "    ...\n" + 
            "```\n" + 
            "  \n" + 
            "\n" + 
            "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n\n" +
            "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

    @Override
    protected TokenPattern getFindingPattern() {
        // The three alternatives are anchored regexes, so names such as `iteritems2` or
        // `myiterkeys` do not match. Group 0 covers only the alternative, i.e. the method name,
        // not the dot or the parentheses. Tracing `heights.iteritems()`: DOT, then `iteritems`,
        // then `(` and `)` back to back, so it is reported with `iteritems` marked. The helper
        // forms from the description are not reported. `iteritems(heights)` has no preceding dot,
        // and `six.iteritems(heights)` has `heights` where `)` must follow `(`.
        return new TokenPattern()
                .sequence(ETokenType.DOT)
                .alternative(
                        new RegexPattern("^iterkeys$"),
                        new RegexPattern("^itervalues$"),
                        new RegexPattern("^iteritems$")
                 ) 
                .group(0)
                .sequence(ETokenType.LPAREN, ETokenType.RPAREN);
    }

    // The method name is among the tokens passed in but is not read, so the message text is
    // identical for all three methods.
    @Override
    protected String getFindingMessage(List<IToken> tokens) {
        // Same issue for every dict methods
        return "Iterating through dictionary in an incompatible way";
    }

    @Override
    protected String getXPathSelectionString() {
        // Selects every STATEMENT node at any depth of the syntax tree, including statements
        // nested inside functions and loops.
        return "//STATEMENT";
    }
}
