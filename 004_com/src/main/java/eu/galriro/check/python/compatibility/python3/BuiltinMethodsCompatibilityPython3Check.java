/*
 * Flags Python 2 builtins that Python 3 drops by listing one import-aware pattern per name for the
 * shared base class. Each call pattern pairs the name with a dotted import, such as
 * `functools.reduce`, or with null where none is given. `basestring` is matched only as the type
 * argument of `isinstance`, and `long` uses the name-only pattern form. Two private factories
 * build the patterns and their messages.
 */
package eu.galriro.check.python.compatibility.python3;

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
 * Checks for Python Builtins which are not available in Python 3 
 * or are removed in Python 3.
 * 
 */
@Check(name = "Python 3 incompatible built ins", description = BuiltinMethodsCompatibilityPython3Check.DESCRIPTION, groupName = "Python 3 Combatibility" , defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.PYTHON }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class BuiltinMethodsCompatibilityPython3Check extends ImportAwarePythonCompatibiltiyCheckBase {
    /**
     * Description for the check
     */
    protected static final String DESCRIPTION = 
            "\n" + 
            "See also [Cheat Sheet: Writing Python 2-3 compatible code](http://python-future.org/compatible_idioms.html)\n\n" +
            "[Copyright (c) 2013-2016 Python Charmers Pty Ltd, Australia](https://github.com/PythonCharmers/python-future/blob/master/LICENSE.txt)";
    
    @Override
    protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
        List<PythonImportAwareFindingsPattern> patterns = new ArrayList<>();
        
        // Matches `isinstance`, skips to the first comma and then requires `basestring` as the
        // very next token, as in `isinstance(s, basestring)`. Only `basestring` is grouped, so the
        // finding marks that word.
        patterns.add(new PythonImportAwareFindingsPattern(
                new TokenPattern()
                        .regex("^isinstance$")
                        .skipTo(ETokenType.COMMA)
                        .regex("^basestring$")
                        .group(0),
                "past.builtins.basestring",
                "`basestring` is not available in Python 3"));
        
        // Built from the bare name, with no TokenPattern and no `(` requirement; how that
        // constructor turns the string into a match is decided in the pattern class.
        patterns.add(createPattern("long", "past.builtins.long"));
        
        patterns.add(createCallPattern("xrange", "past.builtins.xrange"));
        patterns.add(createCallPattern("reduce", "functools.reduce"));
        // A null import name means no import is paired with `raw_input`; the same holds for
        // `file`, `unichr` and `unicode` below.
        patterns.add(createCallPattern("raw_input", null));
        patterns.add(createCallPattern("file", null));
        patterns.add(createCallPattern("execfile", "past.builtins.execfile"));
        patterns.add(createCallPattern("unichr", null));
        patterns.add(createCallPattern("intern", "past.builtins.intern"));
        patterns.add(createCallPattern("apply", "past.builtins.apply"));
        patterns.add(createCallPattern("cmp", "past.builtins.cmp"));
        patterns.add(createCallPattern("reload", "imp.reload"));

        patterns.add(createCallPattern("unicode", null));
        
        return patterns;
    }
    
    // The message reads `long` is not supported in Python 3, worded differently from the call
    // patterns, which say not available.
    private static PythonImportAwareFindingsPattern createPattern(String builtIn, String allowedIfImported) {
        return new PythonImportAwareFindingsPattern(
                builtIn,
                allowedIfImported, 
                "`" + builtIn + "` is not supported in Python 3");
    }
    
    // The name is placed between `^` and `$` without escaping, so it must be a plain identifier.
    // For example, `xrange` gives `^xrange$`, which matches the token `xrange` but not `xrange2`.
    private static PythonImportAwareFindingsPattern createCallPattern(String methodName, String allowedIfImported) {
        // notPrecededBy skips method calls such as `f.file(x)` and definitions such as
        // `def file(self):`. Empty calls such as `raw_input()` are flagged as well as
        // `raw_input('> ')`. Only the name is grouped, and the call may appear inside other calls
        // or be followed by more tokens.
        return new PythonImportAwareFindingsPattern(
                new TokenPattern()
                        .notPrecededBy(ETokenType.DOT, "def")
                        .regex("^" + methodName + "$")
                        .group(0)
                        .sequence(ETokenType.LPAREN)
                        .skipTo(ETokenType.RPAREN),
                allowedIfImported,
                "`" + methodName + "` is not available in Python 3");
    }
}
