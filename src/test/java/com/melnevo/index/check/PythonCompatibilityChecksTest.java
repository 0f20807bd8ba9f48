/*
 * Checks that each Python 2/3 compatibility check reports exactly one finding, on the incompatible
 * line, and nothing on the compatible form beside it. Every assertion compares the whole "line:
 * message" list, so an extra finding fails the test just as a missing one does.
 */
package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the Python 2/3 compatibility checks on small files, each with an incompatible first line (or block) and a
 * compatible one after it.
 */
class PythonCompatibilityChecksTest {

	/** Runs the check on the Python text. */
	private static List<String> run(String checkName, String text) throws Exception {
		// Fixes language and path so each test passes only the check name and the text.
		return CheckRunner.run(checkName, ELanguage.PYTHON, "a.py", text);
	}

	/** Division, unprefixed strings, backtick repr and removed built-ins are reported on their line. */
	@Test
	void reportsIncompatibleExpressions() throws Exception {
		assertEquals(List.of("1: Divison is not compatible between Python 2 and Python 3"),
				run("Division Python 2 and 3 incompatible", "a = b / c\nd = b // c\n"));
		assertEquals(List.of("2: String literal `'y'` should be prefixed with `u` for unicode text or `b` for binary data"),
				run("String usage Python 2 and 3 incompatible", "a = u'x'\nb = 'y'\n"));
		assertEquals(List.of("1: Backtick repr is not supported in Python 3: ``x``"),
				run("Backtick repr Python 3 incompatible", "a = `x`\nb = repr(x)\n"));
		assertEquals(List.of("1: `raw_input` is not available in Python 3"),
				run("Python 3 incompatible built ins", "a = raw_input('> ')\nb = input('> ')\n"));
		assertEquals(List.of("1: Long suffix is not supported in Python 3"),
				run("Long integers Python 3 incompatible", "a = 10L\nb = 10\n"));
		assertEquals(List.of("1: Zero as octal prefix is not allowed in Python 3"),
				run("Octal constants Python 3 incompatible", "a = 0777\nb = 0o777\n"));
	}

	/** Old <code>except</code>, dict iteration, <code>exec</code>, <code>print</code> and <code>__nonzero__</code> are reported. */
	@Test
	void reportsIncompatibleStatements() throws Exception {
		assertEquals(List.of("3: Catching exceptions is used in an incompatible way"),
				run("Cathing Exceptions Python 3 incompatible", "try:\n    f()\nexcept ValueError, e:\n    pass\n"
						+ "try:\n    f()\nexcept ValueError as e:\n    pass\n"));
		assertEquals(List.of("1: Iterating through dictionary in an incompatible way"),
				run("Iterating through dicts Python 3 incompatible",
						"for k in d.iterkeys():\n    pass\nfor k in d.keys():\n    pass\n"));
		assertEquals(List.of("1: Exec method is used in an incompatible way"),
				run("Exec Python 3 incompatible", "exec \"x = 1\"\nexec(\"x = 1\")\n"));
		assertEquals(List.of("1: Print method is used in an incompatible way"),
				run("Print Python 3 incompatible", "print \"x\"\nprint(\"x\")\n"));
		assertEquals(List.of("2: Non zero method is not supported in Python 3"),
				run("Non zero Python 3 incompatible", "class A:\n    def __nonzero__(self):\n        return True\n"
						+ "class B:\n    def __bool__(self):\n        return True\n"));
	}
}
