/*
 * Flags the Python 2 backtick repr form, where an expression sits between two backticks, in the
 * statements of the syntax tree. The pattern runs from one backtick to the next, the selection
 * string chooses the STATEMENT entities to search, and the message echoes the matched text.
 */
package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.base.EntityTokenPatternCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * Checks the usage of the Backtick Operator
 * 
 */
@Check(name = "Backtick repr Python 3 incompatible", description = BacktickReprCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Combatibility", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.PYTHON }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class BacktickReprCompatibilityPython3Check extends EntityTokenPatternCheckBase {
    /**
     * Description for the check
     */
    protected final static String DESCRIPTION = 
            "Backtick repr\n" + 
            "\n" + 
            "```\n" + 
            "# Python 2 only\n" + 
            "`x`\n" + 
            "```\n" + 
            "```\n" + 
            "# Python 2 and 3\n" + 
            "repr(x)\n" + 
            "```\n" +
            "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n\n" +
            "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

    @Override
    protected TokenPattern getFindingPattern() {
        // The inner pattern is wrapped in an outer sequence so that group 0 spans both backticks
        // and everything between them, e.g. all of a backticked `a + b`, not only the opening
        // backtick.
        return new TokenPattern()
                .sequence(new TokenPattern()
                        .sequence(ETokenType.BACKTICK)
                        .skipTo(ETokenType.BACKTICK))
                .group(0);    // the complete backtick call
    }

    @Override
    protected String getFindingMessage(List<IToken> tokens) {
        // Wraps the joined token text in one extra backtick on each side.
        return "Backtick repr is not supported in Python 3: " + "`" + TokenStreamTextUtils.concatTokenTexts(tokens) + "`";
    }

    @Override
    protected String getXPathSelectionString() {
        // Selects every STATEMENT node at any depth of the tree, so nested statements are searched
        // as well.
        return "//STATEMENT";
    }
}
