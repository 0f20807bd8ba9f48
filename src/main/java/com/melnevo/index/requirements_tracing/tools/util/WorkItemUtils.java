package com.melnevo.index.requirements_tracing.tools.util;

import java.util.Locale;

/**
 * Utilities for work items of requirements management tools.
 */
public class WorkItemUtils {

	/** Returns the key of the custom field definitions of the given work item type in the given Polarion project. */
	public static String generatePolarionExternalToolIssueCustomFieldsIndexKey(String projectId,
			String workItemTypeId) {
		return projectId + "#" + workItemTypeId;
	}

	/**
	 * Generates an abbreviation for work items of the given type, used in their names when no abbreviation is
	 * configured: the upper-case initials of the words of the type, e.g. "SR" for "System Requirement", or the first
	 * letter for a single word.
	 */
	public static String generateWorkItemNameAbbreviation(String workItemType) {
		StringBuilder abbreviation = new StringBuilder();
		for (String word : workItemType.trim().split("[\\s_-]+")) {
			if (!word.isEmpty()) {
				abbreviation.append(word.charAt(0));
			}
		}
		return abbreviation.toString().toUpperCase(Locale.ROOT);
	}
}
