package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The filter settings for finding queries, read from the parameters of a service
 * query. The settings created with the default constructor do not filter
 * anything.
 */
public class FindingsFilterSettings {

	/**
	 * Name of the (multi-valued) parameter that lists finding categories or
	 * groups. A value is either a category name or a qualified group name of the
	 * form {@code category/group}.
	 */
	public static final String FILTER_PARAMETER = "filter";

	/**
	 * Name of the parameter that inverts the category and group filter. If set,
	 * the filter lists the categories and groups to keep instead of those to drop.
	 */
	public static final String INVERT_PARAMETER = "invert";

	/**
	 * Name of the parameter that lists assessment colors. Findings with one of
	 * these assessments are dropped.
	 */
	public static final String ASSESSMENT_FILTERS_PARAMETER = "assessment-filters";

	/** Name of the parameter with the regex matched against message and location. */
	public static final String REGEX_PARAMETER = "regex";

	/** Name of the parameter that makes the regex drop matches instead of keeping them. */
	public static final String EXCLUDE_REGEX_PARAMETER = "exclude-regex";

	/**
	 * Name of the parameter that drops findings which are referenced by a task.
	 */
	public static final String EXCLUDE_TASK_FINDINGS_PARAMETER = "exclude-task-findings";

	/**
	 * Name of the parameter with a text that the blacklist rationale of a finding
	 * must contain (case-insensitive).
	 */
	public static final String BLACKLIST_RATIONALE_PARAMETER = "blacklist-rationale";

	/** The categories and qualified group names of the category filter. */
	private final List<String> categoryAndGroupFilters;

	/** Whether the category filter is inverted (lists what to keep). */
	private final boolean invertCategoryFilter;

	/** The assessments that are filtered out. */
	private final Set<ETrafficLightColor> filteredAssessments;

	/** The regex for message and location, or {@code null} if not filtering by regex. */
	private final Pattern regex;

	/** Whether matches of {@link #regex} are dropped instead of kept. */
	private final boolean excludeRegexMatches;

	/** Whether findings referenced by tasks are dropped. */
	private final boolean excludeTaskFindings;

	/** The text the blacklist rationale must contain, empty for no filter. */
	private final String blacklistRationaleFilter;

	/** Creates settings that do not filter anything. */
	public FindingsFilterSettings() {
		categoryAndGroupFilters = Collections.emptyList();
		invertCategoryFilter = false;
		filteredAssessments = EnumSet.noneOf(ETrafficLightColor.class);
		regex = null;
		excludeRegexMatches = false;
		excludeTaskFindings = false;
		blacklistRationaleFilter = StringUtils.EMPTY_STRING;
	}

	/**
	 * Creates the settings from the parameters of the given query. Unknown
	 * assessment colors are ignored, as is a regex that does not compile.
	 */
	public FindingsFilterSettings(HttpQuery query) {
		categoryAndGroupFilters = new ArrayList<>(query.getMultiParameterAsStringList(FILTER_PARAMETER));
		invertCategoryFilter = query.getBooleanParameter(INVERT_PARAMETER);

		filteredAssessments = EnumSet.noneOf(ETrafficLightColor.class);
		List<String> assessments = query.getStringListParameter(ASSESSMENT_FILTERS_PARAMETER);
		if (assessments != null) {
			for (String assessment : assessments) {
				for (ETrafficLightColor color : ETrafficLightColor.values()) {
					if (color.name().equalsIgnoreCase(assessment)) {
						filteredAssessments.add(color);
					}
				}
			}
		}

		regex = compileRegex(query.getStringParameter(REGEX_PARAMETER));
		excludeRegexMatches = query.getBooleanParameter(EXCLUDE_REGEX_PARAMETER);
		excludeTaskFindings = query.getBooleanParameter(EXCLUDE_TASK_FINDINGS_PARAMETER);
		blacklistRationaleFilter = query.getStringParameter(BLACKLIST_RATIONALE_PARAMETER,
				StringUtils.EMPTY_STRING);
	}

	/** Compiles the regex, returning {@code null} for an empty or invalid one. */
	private static Pattern compileRegex(String regex) {
		if (StringUtils.isEmpty(regex)) {
			return null;
		}
		try {
			return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			return null;
		}
	}

	/**
	 * Returns the categories and qualified group names ({@code category/group}) of
	 * the category filter (unmodifiable).
	 */
	public List<String> getCategoryAndGroupFilters() {
		return Collections.unmodifiableList(categoryAndGroupFilters);
	}

	/** Returns whether the category filter lists what to keep instead of what to drop. */
	public boolean isInvertCategoryFilter() {
		return invertCategoryFilter;
	}

	/** Returns the assessments whose findings are dropped (unmodifiable). */
	public Set<ETrafficLightColor> getFilteredAssessments() {
		return Collections.unmodifiableSet(filteredAssessments);
	}

	/** Returns the regex for message and location, or {@code null} if none is set. */
	public Pattern getRegex() {
		return regex;
	}

	/** Returns whether regex matches are dropped instead of kept. */
	public boolean isExcludeRegexMatches() {
		return excludeRegexMatches;
	}

	/** Returns whether findings referenced by a task are dropped. */
	public boolean isExcludeTaskFindings() {
		return excludeTaskFindings;
	}

	/**
	 * Returns the text the blacklist rationale of a finding must contain, or the
	 * empty string if findings are not filtered by rationale.
	 */
	public String getBlacklistRationaleFilter() {
		return blacklistRationaleFilter;
	}
}
