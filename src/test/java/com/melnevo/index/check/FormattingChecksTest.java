package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the formatting checks on small Java files, each with a violating and a clean line. */
class FormattingChecksTest {

	/**
	 * Long lines, non-ASCII identifiers, several declarations in one statement and several statements in one line are
	 * reported on their line only.
	 */
	@Test
	void reportsFormattingViolations() throws Exception {
		assertEquals(List.of("2: Violation of Line length of 120: 145"), CheckRunner.run("Long lines", ELanguage.JAVA,
				"A.java", "class A {\n\tint a = 1; // " + "x".repeat(130) + "\n\tint b = 2;\n}\n"));
		assertEquals(List.of("3: Identifier contains invalid characters: \u00e4"), CheckRunner.run(
				"Non-ASCII characters", ELanguage.JAVA, "A.java", "class A {\n\tint a = 1;\n\tint b\u00e4 = 2;\n}\n"));
		assertEquals(List.of("3: Multiple declarations in statement"),
				CheckRunner.run("Multiple declarations in same statement", ELanguage.JAVA, "A.java",
						"class A {\n\tvoid f() {\n\t\tint a, b;\n\t\tint c;\n\t}\n}\n"));
		assertEquals(List.of("3: Multiple statements in single line."),
				CheckRunner.run("Multiple statements in same line", ELanguage.JAVA, "A.java",
						"class A {\n\tvoid f() {\n\t\tg(); h();\n\t\tk();\n\t}\n}\n"));
	}
}
