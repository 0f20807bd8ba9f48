package com.melnevo.ui.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ui.build.module.JavaScriptFile;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;

/** Tests the JavaScript module that exposes server constants to the client. */
class MelnevoCommonsJSModuleTest {

	/** The module provides a file of string constants and one of regular expressions with their flags. */
	@Test
	void exposesConstantsAndRegexes() throws SolmeRioException {
		List<JavaScriptFile> files = new MelnevoCommonsJSModule().obtainFiles();

		assertEquals(List.of("gen:ts.commons.Constants.js", "gen:ts.commons.Regex.js"),
				List.of(files.get(0).getName(), files.get(1).getName()));
		String constants = files.get(0).getContent();
		assertTrue(constants.startsWith("goog.provide('ts.commons.Constants');\n"));
		assertTrue(constants.contains("ts.commons.Constants.ADMIN_USER_NAME = 'admin';\n"));
		String regexes = files.get(1).getContent();
		assertTrue(regexes.contains("ts.commons.Regex.PROJECT_ID_REGEX = /^(?!aliases$)["));
		assertTrue(regexes.contains("]+|aliases/g;\n"));
	}
}
