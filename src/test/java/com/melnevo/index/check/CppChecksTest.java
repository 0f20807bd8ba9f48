package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Runs the C/C++ checks on small files, each with a violating and a clean case. */
class CppChecksTest {

	/**
	 * Of two preprocessor conditions or includes, the disabled <code>#ifdef 0</code> or <code>#if 0</code> and the
	 * late include are reported.
	 */
	@Test
	void reportsPreprocessorViolations() throws Exception {
		assertEquals(List.of("1: The conditional expression of preprocessor directive #ifdef (0 or false) should be avoided"),
				CheckRunner.run("preprocessor directive #ifdef (0 or false) check", ELanguage.CPP, "a.cpp",
						"#ifdef 0\nint a;\n#endif\n#ifdef X\nint b;\n#endif\n"));
		assertEquals(List.of("1: The conditional expression of preprocessor directive #ifdef (0 or false) "
				+ "should be avoided"), CheckRunner.run("preprocessor directive #ifdef (0 or false) check",
						ELanguage.CPP, "a.cpp", "#if 0\nint a;\n#endif\n#if X\nint b;\n#endif\n"));
		assertEquals(List.of("3: Includes shall only be preceded by preprocessor statements or comments"), CheckRunner
				.run("Include statements may not be preceeded by code", ELanguage.CPP, "a.cpp",
						"#include <a.h>\nint x;\n#include <b.h>\n"));
	}

	/** A header without include guard is reported, a guarded one is not; functions defined in a C++ header are. */
	@Test
	void reportsHeaderViolations() throws Exception {
		assertEquals(List.of("1: Header protection missing or not implemented correctly"),
				CheckRunner.run("Missing header protection", ELanguage.CPP, "a.h", "int f();\n"));
		assertEquals(List.of(), CheckRunner.run("Missing header protection", ELanguage.CPP, "b.h",
				"#ifndef B_H\n#define B_H\nint f();\n#endif\n"));
		assertEquals(List.of("1: `f` should not be defined in the header"), CheckRunner.run(
				"Methods should not be defined in a header file", ELanguage.CPP, "a.hpp", "void f() {\n\tg();\n}\nvoid h();\n"));
	}

	/**
	 * A configured unwanted call, a C-style array, a C-style cast and an exception caught by value are reported; the
	 * other call, <code>std::array</code>, <code>static_cast</code> and the catch by reference are not.
	 */
	@Test
	void reportsUnwantedConstructs() throws Exception {
		assertEquals(List.of("2: Unwanted method call `printf`"),
				CheckRunner.run("C/C++ unwanted method calls",
						Map.of("C/C++ Unwanted Methods", new HashSet<>(Set.of("printf"))), ELanguage.CPP, "a.cpp",
						"void f() {\n\tprintf(\"x\");\n\tputs(\"x\");\n}\n"));
		assertEquals(List.of("2: Avoid using C-style arrays"), CheckRunner.run("Avoid using c-style arrays in C++",
				ELanguage.CPP, "a.cpp", "void f() {\n\tint a[10];\n\tstd::array<int, 10> b;\n}\n"));
		assertEquals(List.of("2: Avoid using c-style casts"), CheckRunner.run("No C-Style casts", ELanguage.CPP,
				"a.cpp", "void f(double d) {\n\tint a = (int) d;\n\tint b = static_cast<int>(d);\n}\n"));
		assertEquals(List.of("4: Exception should be caught by reference"),
				CheckRunner.run("Exception not caught by reference", ELanguage.CPP, "a.cpp",
						"void f() {\n\ttry {\n\t\tg();\n\t} catch (Error e) {\n\t}\n\ttry {\n\t\tg();\n"
								+ "\t} catch (const Error& e) {\n\t}\n}\n"));
	}

	/**
	 * A public attribute, a one-parameter constructor that is not explicit and an assignment to an undeclared variable
	 * in C are reported; the private attribute, the explicit constructor and the declared variable are not.
	 */
	@Test
	void reportsDeclarationViolations() throws Exception {
		assertEquals(List.of("3: Attribute `x` should not be public"), CheckRunner.run("Public class attribute (C++)",
				ELanguage.CPP, "a.cpp", "class A {\npublic:\n\tint x;\nprivate:\n\tint y;\n};\n"));
		assertEquals(List.of("3: Constructor `A` should be declared explicit"),
				CheckRunner.run("Only constructor with one parameter should be explicit", ELanguage.CPP, "a.cpp",
						"class A {\npublic:\n\tA(int x);\n\texplicit A(int x, int y);\n};\nclass B {\npublic:\n"
								+ "\texplicit B(int x);\n};\n"));
		assertEquals(List.of("2: Type specification missing: Missing declaration type for `x`"),
				CheckRunner.run("Avoid usage of implicit int", ELanguage.CPP, "a.c",
						"void f() {\n\tx = 1;\n\tint y = 2;\n\ty = 3;\n}\n"));
	}
}
