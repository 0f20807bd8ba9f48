package com.melnevo.service.upload.astree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.lib.commons.xml.XMLUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Tests the command-line tool that turns the alarm types of a report into rules. */
class AstreeReportToRulesConverterTest {

	/** A report with two categories and two alarm types. */
	private static final String REPORT = "<report><alarm_category id=\"c1\">Run-time errors</alarm_category>"
			+ "<alarm_category id=\"c2\">Data flow</alarm_category>"
			+ "<alarm_type id=\"t1\" category=\"c1\">Division by zero</alarm_type>"
			+ "<alarm_type id=\"t2\" category=\"c2\">Uninitialized variable</alarm_type></report>";

	/** Each alarm type becomes one rule named after it, in the category that its category id names. */
	@Test
	void writesOneRulePerAlarmType(@TempDir Path directory) throws Exception {
		AstreeReportHandler handler = new AstreeReportHandler();
		XMLUtils.parseSAX(REPORT, handler);
		File output = directory.resolve("rules.json").toFile();

		AstreeReportToRulesConverter.writeMelnevoRules(handler, output.getPath());

		JsonNode rules = new ObjectMapper().readTree(Files.readString(output.toPath()));
		assertEquals(2, rules.size());
		assertEquals("t2", rules.get(1).get("id").asText());
		assertEquals("t2", rules.get(1).get("type").asText());
		assertEquals("Uninitialized variable", rules.get(1).get("description").asText());
		assertEquals("Uninitialized variable", rules.get(1).get("message").asText());
		assertEquals("Data flow", rules.get(1).get("category").asText());
	}

	/** An alarm type whose category is not in the report stops the conversion. */
	@Test
	void rejectsUnknownCategory(@TempDir Path directory) throws Exception {
		AstreeReportHandler handler = new AstreeReportHandler();
		XMLUtils.parseSAX("<report><alarm_type id=\"t1\" category=\"c9\">Overflow</alarm_type></report>", handler);
		assertThrows(NullPointerException.class, () -> AstreeReportToRulesConverter.writeMelnevoRules(handler,
				directory.resolve("rules.json").toString()));
	}
}
