package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the sprint names from the value of Jira's "Sprint" field. Older Jira servers return each sprint as a
 * string such as <code>com.atlassian.greenhopper.service.sprint.Sprint@1a2b[id=1,rapidViewId=2,state=CLOSED,name=Sprint
 * 1,startDate=...]</code>; newer ones return objects whose name has already been taken as value.
 */
public class JiraCustomSprintFieldParser {

	/** Marks a sprint given in the legacy string form. */
	private static final String LEGACY_NAME_MARKER = "name=";

	/** Matches the name attribute of a sprint in the legacy string form, up to the next attribute or the end. */
	private static final Pattern LEGACY_NAME_PATTERN = Pattern.compile("[\\[,]name=(.*?)(?=,[A-Za-z]+=|\\])");

	/** Separator of several sprint names. */
	private static final String SEPARATOR = ", ";

	/**
	 * Returns the sprint names in the given field value, separated by comma and space. A value without the legacy
	 * form already consists of the names and is returned as it is; an empty value gives an empty string.
	 */
	public static String getSprintNamesOrEmpty(String value, ILogger logger) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		if (!value.contains(LEGACY_NAME_MARKER)) {
			return value;
		}
		List<String> names = new ArrayList<>();
		Matcher matcher = LEGACY_NAME_PATTERN.matcher(value);
		while (matcher.find()) {
			names.add(matcher.group(1).trim());
		}
		if (names.isEmpty()) {
			logger.debug("Could not extract sprint names from '" + value + "'");
			return "";
		}
		return String.join(SEPARATOR, names);
	}
}
