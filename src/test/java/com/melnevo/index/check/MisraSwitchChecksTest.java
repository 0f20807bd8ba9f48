package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the MISRA switch checks on small C++ files, each with a violating and a clean switch. */
class MisraSwitchChecksTest {

	/** A switch with <code>default</code> first, followed by a well-formed switch. */
	private static final String DEFAULT_FIRST = "void f(int x) {\n\tswitch (x) {\n\tdefault:\n\t\tbreak;\n\tcase 1:\n"
			+ "\t\tg();\n\t\tbreak;\n\t}\n\tswitch (x) {\n\tcase 1:\n\t\tg();\n\t\tbreak;\n\tdefault:\n\t\tbreak;\n\t}\n}\n";

	/**
	 * A clause falling through, a switch with one path, a <code>default</code> placed first and an unexpected
	 * construct are reported at the offending label or switch; the well-formed switches are not.
	 */
	@Test
	void reportsMalformedSwitches() throws Exception {
		assertEquals(List.of("3: `case 1` has to be terminated unconditionally"),
				CheckRunner.run("Non-empty switch clauses have to be terminated unconditionally", ELanguage.CPP, "a.cpp",
						"void f(int x) {\n\tswitch (x) {\n\tcase 1:\n\t\tg();\n\tcase 2:\n\t\th();\n\t\tbreak;\n"
								+ "\tdefault:\n\t\tbreak;\n\t}\n}\n"));
		assertEquals(List.of("2: `switch` has only one possible execution path"),
				CheckRunner.run("Switch statement with single possible execution path", ELanguage.CPP, "a.cpp",
						"void f(int x) {\n\tswitch (x) {\n\tcase 1:\n\t\tg();\n\t\tbreak;\n\t}\n\tswitch (x) {\n"
								+ "\tcase 1:\n\t\tg();\n\t\tbreak;\n\tdefault:\n\t\tbreak;\n\t}\n}\n"));
		assertEquals(List.of("3: `default` should be the last statement within `switch`"), CheckRunner
				.run("Switch statement should have a well-placed default label", ELanguage.CPP, "a.cpp", DEFAULT_FIRST));
		assertEquals(List.of("3: Expecting an exit statement before `default` clause"), CheckRunner.run(
				"Switch statements should not contain unexpected constructs", ELanguage.CPP, "a.cpp", DEFAULT_FIRST));
	}
}
