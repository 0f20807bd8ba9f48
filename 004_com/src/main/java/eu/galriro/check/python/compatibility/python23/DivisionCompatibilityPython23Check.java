/*
 * Flags every division operator token in Python code as a Python 2/3 incompatibility, using one
 * import-aware finding pattern handed to the shared base class. The pattern carries the dotted
 * name `__future__.division`, which the description gives as the import for true division in both
 * versions. What the base class does with that name is decided there. The check is off by default
 * and applies only to Python.
 */
package eu.galriro.check.python.compatibility.python23;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.python.compatibility.ImportAwarePythonCompatibiltiyCheckBase;
import eu.galriro.check.python.compatibility.PythonImportAwareFindingsPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks for incompatible divisions.
 * 
 */
@Check(name = "Division Python 2 and 3 incompatible", description = DivisionCompatibilityPython23Check.DESCRIPTION, groupName = "Python 2 and 3 Combatibility" , defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.PYTHON }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DivisionCompatibilityPython23Check extends ImportAwarePythonCompatibiltiyCheckBase {
    /**
     * Description for the check
     */
    protected static final String DESCRIPTION = 
            "Integer division (rounding down):\n" + 
            "```\n" + 
            "# Python 2 only:\n" + 
            "assert 2 / 3 == 0\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3:\n" + 
            "assert 2 // 3 == 0\n" + 
            "```\n" + 
            "  \n" + 
            "\"True division\" (float division):\n" + 
            "```\n" + 
            "# Python 3 only:\n" + 
            "assert 3 / 2 == 1.5\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3:\n" + 
            "from __future__ import division    # (at top of module)\n" + 
            "\n" + 
            "assert 3 / 2 == 1.5\n" + 
            "```\n" + 
            "  \n" + 
            "\"Old division\" (i.e. compatible with Py2 behaviour):\n" + 
            "```\n" + 
            "# Python 2 only:\n" + 
            "a = b / c            # with any types\n" + 
            "```\n" + 
            "  \n" + 
            "```\n" + 
            "# Python 2 and 3:\n" + 
            "from past.utils import old_div\n" + 
            "\n" + 
            "a = old_div(b, c)    # always same as / on Py2\n" + 
            "```\n" + 
            "  \n" + 
            "\n" + 
            "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n\n" +
            "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";

    // Builds a new list on each call with exactly one entry. The base class reads its patterns
    // from here, so another incompatibility for this check means another entry before the return.
    @Override
    protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
        List<PythonImportAwareFindingsPattern> patterns = new ArrayList<>();
        
        // The pattern is the single DIV token, grouped as group 0, so a finding covers just the
        // operator. In `a = b / c` only `/` is marked; `b` and `c` are never examined, so operand
        // types play no part in the result.
        patterns.add(new PythonImportAwareFindingsPattern(
                new TokenPattern().sequence(ETokenType.DIV).group(0),
                "__future__.division",
                "Divison is not compatible between Python 2 and Python 3"));
        
        return patterns;
    }

}
