/*
 * Reports Python string literals that carry neither a unicode nor a bytes prefix, as an
 * import-aware check on the shared base class. One pattern matches the literal token unless the
 * token before it is a `u`/`b` prefix. A message builder quotes the matched text, and both are
 * bundled with the import name `__future__.unicode_literals`, which the description offers as the
 * module-wide alternative to prefixing each literal. The check is off by default.
 */
package eu.galriro.check.python.compatibility.python23;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.python.compatibility.ImportAwarePythonCompatibiltiyCheckBase;
import eu.galriro.check.python.compatibility.PythonImportAwareFindingsPattern;

import java.util.Collections;
import java.util.List;

/**
 * Checks Strings usage for Compatibility for Python 2 and 3.
 * 
 */
@Check(name = "String usage Python 2 and 3 incompatible", description = StringCompatibilityPython23Check.DESCRIPTION, groupName = "Python 2 and 3 Combatibility" , defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.PYTHON }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class StringCompatibilityPython23Check extends ImportAwarePythonCompatibiltiyCheckBase {
    /**
     * Description for the check
     */
    protected static final String DESCRIPTION = 
            "If you are upgrading an existing Python 2 codebase, it may be preferable to mark up all string literals as unicode explicitly with ``u`` prefixes:\n" + 
            "```\n" + 
            "# Python 2 only\n" + 
            "s1 = 'The Zen of Python'\n" + 
            "s2 = u'\u304d\u305f\u306a\u3044\u306e\u3088\u308a\u304d\u308c\u3044\u306a\u65b9\u304c\u3044\u3044\\n'\n" + 
            "\n" + 
            "# Python 2 and 3\n" + 
            "s1 = u'The Zen of Python'\n" + 
            "s2 = u'\u304d\u305f\u306a\u3044\u306e\u3088\u308a\u304d\u308c\u3044\u306a\u65b9\u304c\u3044\u3044\\n'\n" + 
            "```\n" + 
            "  \n" + 
            "The ``futurize`` and ``python-modernize`` tools do not currently offer an option to do this automatically.\n" + 
            "If you are writing code for a new project or new codebase, you can use this idiom to make all string literals in a module unicode strings:\n" + 
            "```\n" + 
            "# Python 2 and 3\n" + 
            "from __future__ import unicode_literals    # at top of module\n" + 
            "\n" + 
            "s1 = 'The Zen of Python'\n" + 
            "s2 = '\u304d\u305f\u306a\u3044\u306e\u3088\u308a\u304d\u308c\u3044\u306a\u65b9\u304c\u3044\u3044\\n'\n" + 
            "```\n" + 
            "  \n" + 
            "See http://python-future.org/unicode_literals.html for more discussion on which style to use.\n" + 
            "\n" + 
            "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n" +
            "\n" +
            "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";
    
    // The literal matches unless the token right before it is a `u` or `b` prefix (optionally
    // combined with `r`). That covers `=` in `s = 'x'`, `(` in `f('x')`, a literal after a
    // longer token such as `return 'x'` and a literal opening a statement. Group 0 is the literal.
    private static TokenPattern getFindingPattern() {
        // The prefix regex allows an optional `r` on either side of a single `u` or `b`, so `u`,
        // `b`, `ur`, `ru`, `br` and `rb` all suppress the match. A lone `r` has no `u` or `b` and
        // does not match, so `r'x'` is still reported.
        return new TokenPattern()
                .notPrecededBy(new RegexPattern("^r?[ub]r?$"))
                .sequence(ETokenType.STRING_LITERAL)
                .group(0);
    }
    
    // Receives the tokens of a finding and joins their texts, so the message shows the literal as
    // written, quotes included. For `'abc'` it reads: String literal `'abc'` should be prefixed
    // with `u` for unicode text or `b` for binary data.
    private String getFindingMessage(List<IToken> tokens) {
        return "String literal `" + TokenStreamTextUtils.concatTokenTexts(tokens) + "` should be prefixed with `u` for unicode text or `b` for binary data";
    }

    @Override
    protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
        // The message builder is passed as a method reference, so the text is built per finding
        // from its tokens rather than fixed once. The single-element list returned here cannot be
        // modified by callers.
        return Collections.singletonList(new PythonImportAwareFindingsPattern(getFindingPattern(), "__future__.unicode_literals", this::getFindingMessage));
    }
}
