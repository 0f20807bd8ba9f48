/*
 * Builds a JSON rule list from the alarm types and categories of an Astree report. main parses a
 * report file from a fixed path with AstreeReportHandler and passes the handler to
 * writeMelnevoRules, which creates one Rule per alarm type and writes them as a pretty-printed
 * JSON array to the output file.
 */
package com.melnevo.service.upload.astree;

import com.melnevo.index.configuration.tools.Rule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.xml.XMLUtils;

public class AstreeReportToRulesConverter {

	public static void main(String[] args) throws Exception {
		String pathToReport = "inputReport.xml";
		String outputPath = "/tmp/rules.json";

		AstreeReportHandler handler = new AstreeReportHandler();
		XMLUtils.parseSAX(FileSystemUtils.readFile(new File(pathToReport)), handler);

		writeMelnevoRules(handler, outputPath);

	}

	public static void writeMelnevoRules(AstreeReportHandler handler, String outputPath) throws IOException, SolmeRioException {

		List<AstreeAlarmType> alarmTypes = handler.getAlarmTypes();
		List<AstreeAlarmCategory> alarmCategories = handler.getAlarmCategories();

		// Duplicate category ids make Collectors.toMap throw IllegalStateException.
		Map<String, AstreeAlarmCategory> idToCategoryMapping = alarmCategories.stream()
				.collect(Collectors.toMap(category -> category.getId(), category -> category));

		List<Rule> rules = new ArrayList<>();

		for (AstreeAlarmType alarmType : alarmTypes) {
			Rule melnevoRule = new Rule();
			// The alarm type id fills both id and type, and the type's element text fills both
			// description and message.
			melnevoRule.id = alarmType.getId();
			melnevoRule.description = alarmType.getName();
			melnevoRule.message = alarmType.getName();
			// Every alarm type's category id must match a parsed category, because the lookup
			// result is dereferenced directly.
			melnevoRule.category = idToCategoryMapping.get(alarmType.getCategoryId()).getName();
			melnevoRule.type = alarmType.getId();
			rules.add(melnevoRule);
		}

		String json = JsonUtils.serializeJava8ObjectToJSON(CollectionUtils.toArray(rules, Rule.class));
		json = JsonUtils.prettyPrintJSON(json);
		FileSystemUtils.writeFile(new File(outputPath), json);
	}

}
