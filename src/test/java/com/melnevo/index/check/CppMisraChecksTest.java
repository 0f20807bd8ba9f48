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
}
