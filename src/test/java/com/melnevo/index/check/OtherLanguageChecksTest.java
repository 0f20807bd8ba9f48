package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the C#, JavaScript and HANA view checks on small files, each with a violating and a clean case. */
class OtherLanguageChecksTest {

	/** An unused private C# method is reported, a used one is not. */
	@Test
	void reportsUnusedPrivateCsMethods() throws Exception {
		assertEquals(List.of("2: Private method `Unused` is unused"),
				CheckRunner.run("Avoid unused private methods (C#)", ELanguage.CS, "A.cs",
						"class A {\n\tprivate void Unused() {\n\t}\n\tprivate void Used() {\n\t}\n\tpublic void F() {\n"
								+ "\t\tUsed();\n\t}\n}\n"));
	}

	/** A private C# method called only from a nested class is used. */
	@Test
	void acceptsPrivateCsMethodsCalledFromNestedClass() throws Exception {
		assertEquals(List.of(), CheckRunner.run("Avoid unused private methods (C#)", ELanguage.CS, "A.cs",
				"class A {\n\tprivate void Used() {\n\t}\n\tclass B {\n\t\tpublic void G() {\n\t\t\tUsed();\n"
						+ "\t\t}\n\t}\n}\n"));
	}

	/** A JavaScript property read with brackets is reported, the dot notation is not. */
	@Test
	void reportsBracketNotation() throws Exception {
		assertEquals(List.of("1: Access 'name' using dot, not with brackets"),
				CheckRunner.run("Bracket notation should be replaced by dot notation", ELanguage.JAVASCRIPT, "a.js",
						"var a = b['name'];\nvar c = b.name;\n"));
	}

	/** A join on a calculated attribute of a HANA view is reported, a join on a plain attribute is not. */
	@Test
	void reportsJoinsOnCalculatedAttributes() throws Exception {
		assertEquals(List.of("4: Join on calculated attribute 'c'."),
				CheckRunner.run("Joins on calculated attributes", ELanguage.HANA_VIEW, "a.calculationview",
						"<view>\n<calculatedAttribute id=\"c\"/>\n<attribute id=\"p\"/>\n"
								+ "<joinAttribute name=\"c\"/>\n<joinAttribute name=\"p\"/>\n</view>\n"));
	}

	/** A Rust lifetime starts no character literal: an identifier after it is checked, a character literal is not. */
	@Test
	void checksRustIdentifiersAfterLifetimes() throws Exception {
		assertEquals(List.of("1: Identifier contains invalid characters: \u00f6"),
				CheckRunner.run("Non-ASCII characters", ELanguage.RUST, "a.rs",
						"fn f<'a>(gr\u00f6sse: &'a str) -> char {\n\t'\u00f6'\n}\n"));
	}
}
