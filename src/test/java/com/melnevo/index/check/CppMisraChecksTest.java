package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the MISRA checks for C/C++ functions and types on small files, each with a violating and a clean case. */
class CppMisraChecksTest {

	/**
	 * A definition whose parameters differ from its declaration (found through the extraction phase) and a non-void
	 * function without <code>return</code> are reported; the matching definition and the returning function are not.
	 */
	@Test
	void reportsFunctionViolations() throws Exception {
		assertEquals(List.of("2: Parameter count differs from declaration (1 vs. 2)"),
				CheckRunner.run("All declarations shall have the same function signature", ELanguage.CPP, "a.cpp",
						"int f(int a, int b);\nint f(int a) {\n\treturn a;\n}\nint g(int a);\nint g(int a) {\n"
								+ "\treturn a;\n}\n"));
		assertEquals(List.of("1: Non-void function `f` should return a value"),
				CheckRunner.run("Non-void function should return a value", ELanguage.CPP, "a.cpp",
						"int f(int a) {\n\tg();\n}\nint h(int a) {\n\treturn a;\n}\n"));
		assertEquals(List.of("3: Isolation and encapsulation of assembly language is expected"),
				CheckRunner.run("Assembler Encapsulation", ELanguage.CPP, "a.cpp",
						"void f() {\n\tg();\n\tasm(\"nop\");\n}\nvoid h() {\n\tasm(\"nop\");\n}\n"));
	}

	/** A flexible array member is reported, a sized array member is not. */
	@Test
	void reportsFlexibleArrayMembers() throws Exception {
		assertEquals(List.of("3: Flexible array member `data` shall not be used"),
				CheckRunner.run("Flexible array members", ELanguage.CPP, "a.c",
						"struct A {\n\tint n;\n\tint data[];\n};\nstruct B {\n\tint n;\n\tint data[4];\n};\n"));
	}

	/**
	 * The checks on libclang's syntax tree: <code>~</code> on a signed int, a composite expression assigned to (or
	 * passed as) a wider type and operands of different essential type categories are reported; <code>~</code> on
	 * an unsigned int, a plain copy to a wider type and operands of one category are not.
	 */
	@Test
	void reportsEssentialTypeViolationsThroughClang() throws Exception {
		String code = "void g(long p);\nvoid f(int a, int b, unsigned int u, float x) {\n\tint n = ~a;\n"
				+ "\tunsigned int m = ~u;\n\tlong w;\n\tw = a + b;\n\tw = a;\n\tg(a * b);\n\tfloat y = x + a;\n"
				+ "\tint z = a + b;\n}\n";
		assertEquals(List.of("3: Finding: Must not use ~ on signed int a"),
				CheckRunner.run("Avoid using the ~ operator on signed integers", ELanguage.CPP, "a.c", code));
		assertEquals(List.of("6: Assignment to wider essential type w",
				"8: Assignment to wider essential parameter type in parameter 1"),
				CheckRunner.run("Don't assign to wider essential type", ELanguage.CPP, "a.c", code));
		assertEquals(List.of("9: Operands in binary arithmetic expression `x \\+ a` have different essential type "
				+ "categories _essentially floating_ and _essentially signed_"),
				CheckRunner.run("Avoid different type categories for operands of binary arithmetic operator",
						ELanguage.CPP, "a.c", code));
	}
}
