package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the Java checks on small files, each with a violating and a clean case. */
class JavaChecksTest {

	/**
	 * <code>equals</code> on an array, a dereferenced method result that can be null, a bare
	 * <code>assertThat</code> and <code>String.format</code> in a log call are reported; the clean calls are not.
	 */
	@Test
	void reportsCallViolations() throws Exception {
		assertEquals(List.of("3: Direct call of `equals()` on array is likely a bug."),
				CheckRunner.run("Calling equals()/toString() on array", ELanguage.JAVA, "A.java",
						"class A {\n\tboolean f(int[] a, int[] b) {\n\t\treturn a.equals(b);\n\t}\n"
								+ "\tboolean g(String a, String b) {\n\t\treturn a.equals(b);\n\t}\n}\n"));
		assertEquals(List.of("6: Called method g can return null."), CheckRunner.run("Return value null dereferencing",
				ELanguage.JAVA, "A.java", "class A {\n\tString g() {\n\t\treturn null;\n\t}\n\tvoid f() {\n"
						+ "\t\tg().length();\n\t\th().length();\n\t}\n}\n"));
		assertEquals(List.of("3: \"assertThat(..)\" should be followed by an assertion specification"),
				CheckRunner.run(
						"assertThat(..) calls should be followed by an assertion specification (excluding .as(..)",
						ELanguage.JAVA, "ATest.java",
						"class ATest {\n\tvoid t() {\n\t\tassertThat(x);\n\t\tassertThat(x).isEqualTo(1);\n\t}\n}\n"));
		assertEquals(List.of("3: Avoid using String.format or *.format in log statements"),
				CheckRunner.run("Avoid String.format or String formatting in log statements (Java)", ELanguage.JAVA,
						"A.java", "class A {\n\tvoid f() {\n\t\tLOGGER.info(String.format(\"%s\", x));\n"
								+ "\t\tLOGGER.info(\"x {}\", x);\n\t}\n}\n"));
	}

	/** A dereferenced null result after a text block is found. */
	@Test
	void reportsViolationAfterTextBlock() throws Exception {
		assertEquals(List.of("9: Called method g can return null."), CheckRunner.run("Return value null dereferencing",
				ELanguage.JAVA, "A.java", "class A {\n\tString g() {\n\t\treturn null;\n\t}\n\tvoid f() {\n"
						+ "\t\tString s = \"\"\"\n\t\t\ta\n\t\t\t\"\"\";\n\t\tg().length();\n\t}\n}\n"));
	}

	/**
	 * A query parameter name with special characters, fields that differ only in casing and a Javadoc
	 * <code>@param</code> for an undeclared parameter are reported; the clean ones are not.
	 */
	@Test
	void reportsDeclarationViolations() throws Exception {
		assertEquals(List.of("3: Avoid special characters in 'javax.ws.rs.QueryParam' annotation parameters"),
				CheckRunner.run("Avoid special characters in 'javax.ws.rs.QueryParam' annotation parameters",
						ELanguage.JAVA, "A.java", "import javax.ws.rs.QueryParam;\nclass A {\n"
								+ "\tvoid f(@QueryParam(\"a_b\") String a) {\n\t}\n"
								+ "\tvoid g(@QueryParam(\"ab\") String b) {\n\t}\n}\n"));
		assertEquals(
				List.of("3: Field Value differs only in casing from field value",
						"2: Field Value differs only in casing from field value"),
				CheckRunner.run("Names must not only differ in casing", ELanguage.JAVA, "A.java",
						"class A {\n\tint value;\n\tint Value;\n\tint other;\n}\n"));
		assertEquals(List.of("2: Incorrect JavaDoc Tags: @param"), CheckRunner.run("Incorrect JavaDoc usage",
				ELanguage.JAVA, "A.java", "class A {\n\t/**\n\t * Does it.\n\t * @param y the y\n\t */\n\tvoid f(int x) {\n"
						+ "\t}\n\t/**\n\t * Does it.\n\t * @param x the x\n\t */\n\tvoid g(int x) {\n\t}\n}\n"));
	}
}
