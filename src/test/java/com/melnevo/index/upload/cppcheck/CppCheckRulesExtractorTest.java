package com.melnevo.index.upload.cppcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Tests the command-line tool that turns the error list of cppcheck into rules. */
class CppCheckRulesExtractorTest {

	/**
	 * Each error becomes a rule, ordered by id, with the enablement of its severity; its verbose message goes to a
	 * Markdown file beside the rules.
	 */
	@Test
	void writesRulesAndDescriptions(@TempDir Path directory) throws Exception {
		File input = new File(getClass().getResource("errorlist.xml").toURI());
		File output = directory.resolve("rules.json").toFile();

		CppCheckRulesExtractor.main(input.getPath(), output.getPath());

		JsonNode rules = new ObjectMapper().readTree(output);
		assertEquals(3, rules.size());
		assertEquals("passedByValue", rules.get(1).get("id").asText());
		assertEquals("OFF", rules.get(1).get("severity").asText());
		assertEquals("Performance", rules.get(1).get("category").asText());
		assertEquals("", rules.get(1).get("description").asText());
		assertEquals("RED", rules.get(0).get("severity").asText());
		assertEquals("YELLOW", rules.get(2).get("severity").asText());
		assertEquals("Unused variable: varname",
				Files.readString(directory.resolve("check-descriptions/cppcheck/unusedVariable.md")));
	}
}
