package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the checks of the C-like languages on small files, each with a violating and a clean case. */
class CLikeChecksTest {

	/** <code>goto</code> is reported, and of two jumps only the backward one. */
	@Test
	void reportsGotos() throws Exception {
		assertEquals(List.of("2: Statement `goto` should not be used"), CheckRunner.run("Usage of goto", ELanguage.CPP,
				"a.cpp", "void f() {\n\tgoto end;\n\tg();\nend:\n\treturn;\n}\n"));
		assertEquals(List.of("4: `start` should not jump backwards"),
				CheckRunner.run("Allow only forward jumps", ELanguage.CPP, "a.cpp",
						"void f() {\nstart:\n\tg();\n\tgoto start;\n\tgoto end;\n\th();\nend:\n\treturn;\n}\n"));
	}

	/**
	 * Of two <code>if</code>s or <code>switch</code>es, the one without braces, with a constant false condition, with
	 * no <code>default</code> or with an empty body is reported.
	 */
	@Test
	void reportsBadBlocks() throws Exception {
		assertEquals(List.of("3: if statement without braces"),
				CheckRunner.run("Missing braces for block statements", ELanguage.JAVA, "A.java",
						"class A {\n\tvoid f(int x) {\n\t\tif (x > 0)\n\t\t\tg();\n\t\tif (x < 0) {\n\t\t\tg();\n\t\t}\n\t}\n}\n"));
		assertEquals(List.of("3: The conditional expression if (0 or false) should be avoided."),
				CheckRunner.run("The conditional expression of (CLike) if (0 or false) check", ELanguage.JAVA, "A.java",
						"class A {\n\tvoid f(boolean x) {\n\t\tif (false) {\n\t\t\tg();\n\t\t}\n\t\tif (x) {\n\t\t\tg();\n"
								+ "\t\t}\n\t}\n}\n"));
		assertEquals(List.of("3: `switch` statements should have a `default` case"),
				CheckRunner.run("Switch statement without default case", ELanguage.JAVA, "A.java",
						"class A {\n\tvoid f(int x) {\n\t\tswitch (x) {\n\t\tcase 1:\n\t\t\tbreak;\n\t\t}\n\t\tswitch (x) {\n"
								+ "\t\tcase 1:\n\t\t\tbreak;\n\t\tdefault:\n\t\t\tbreak;\n\t\t}\n\t}\n}\n"));
		assertEquals(List.of("3: Empty block: if"), CheckRunner.run("Empty blocks", ELanguage.JAVA, "A.java",
				"class A {\n\tvoid f(int x) {\n\t\tif (x > 0) {\n\t\t}\n\t\tif (x < 0) {\n\t\t\tg();\n\t\t}\n\t}\n}\n"));
	}

	/** An if without braces in the block of an arrow-style case is reported. */
	@Test
	void reportsMissingBracesInArrowCase() throws Exception {
		assertEquals(List.of("5: if statement without braces"),
				CheckRunner.run("Missing braces for block statements", ELanguage.JAVA, "A.java",
						"class A {\n\tvoid f(int x) {\n\t\tswitch (x) {\n\t\tcase 1 -> {\n\t\t\tif (x > 0)\n"
								+ "\t\t\t\tg();\n\t\t}\n\t\tdefault -> g();\n\t\t}\n\t}\n}\n"));
	}

	/** A literal other than the allowed 0 and 1 is reported. */
	@Test
	void reportsForbiddenLiterals() throws Exception {
		assertEquals(List.of("3: `42` should be defined in separate file"), CheckRunner.run("Forbidden literals",
				ELanguage.JAVA, "A.java", "class A {\n\tvoid f() {\n\t\tg(42);\n\t\tg(1);\n\t}\n}\n"));
	}
}
