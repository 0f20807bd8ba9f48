package com.melnevo.index.findings.calculation;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Filters for lists of findings, driven by {@link FindingsFilterSettings}. Each
 * filter returns a new list and keeps the order of the input.
 */
public class FindingFilterUtils {

	/** Separator between category and group name in a qualified group name. */
	private static final String GROUP_SEPARATOR = "/";

	/**
	 * Filters the findings by the category and group filter of the settings. A
	 * finding matches the filter if its category or its qualified group name
	 * ({@code category/group}) is listed. Matching findings are dropped, or kept
	 * if the filter is inverted. Without filter entries and without inversion all
	 * findings are kept.
	 */
	public static List<TrackedFinding> filterByCategoryAndGroups(List<TrackedFinding> findings,
			FindingsFilterSettings settings) {
		Set<String> filters = new HashSet<>(settings.getCategoryAndGroupFilters());
		boolean invert = settings.isInvertCategoryFilter();
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			boolean matches = filters.contains(finding.getCategoryName()) || filters
					.contains(finding.getCategoryName() + GROUP_SEPARATOR + finding.getGroupName());
			if (matches == invert) {
				result.add(finding);
			}
		}
		return result;
	}

	/** Drops the findings whose assessment is one of the filtered assessments of the settings. */
	public static List<TrackedFinding> filterByAssessment(List<TrackedFinding> findings,
			FindingsFilterSettings settings) {
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (!settings.getFilteredAssessments().contains(finding.getAssessment())) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * Filters the findings by the regex of the settings, which is searched in the
	 * message and in the location string of each finding. Matching findings are
	 * kept, or dropped if the settings exclude regex matches. Without regex all
	 * findings are kept.
	 */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, FindingsFilterSettings settings) {
		Pattern regex = settings.getRegex();
		if (regex == null) {
			return new ArrayList<>(findings);
		}
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			boolean matches = matches(regex, finding.getMessage()) || matches(regex, finding.getLocationString());
			if (matches != settings.isExcludeRegexMatches()) {
				result.add(finding);
			}
		}
		return result;
	}

	/** Returns whether the regex is found in the text; {@code null} text never matches. */
	private static boolean matches(Pattern regex, String text) {
		return text != null && regex.matcher(text).find();
	}

	/**
	 * Drops the findings referenced by any task of the task index, if the settings
	 * ask for it. Otherwise all findings are kept.
	 */
	public static List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings, TaskIndex taskIndex,
			FindingsFilterSettings settings) throws StorageException {
		if (!settings.isExcludeTaskFindings()) {
			return new ArrayList<>(findings);
		}
		Set<String> taskFindingIds = new HashSet<>();
		for (Task task : taskIndex.getAllTasks()) {
			taskFindingIds.addAll(task.getFindingIds());
		}
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (!taskFindingIds.contains(finding.getId())) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * Keeps only the findings that are blacklisted with a rationale containing the
	 * given text (case-insensitive). An empty text keeps all findings.
	 *
	 * @param blacklist the blacklist entries by finding id
	 */
	public static List<TrackedFinding> filterByBlacklistRationale(List<TrackedFinding> findings,
			String rationaleFilter, PairList<String, FindingBlacklistInfo> blacklist) {
		if (StringUtils.isEmpty(rationaleFilter)) {
			return new ArrayList<>(findings);
		}
		String lowerCaseFilter = rationaleFilter.toLowerCase(Locale.ROOT);
		Map<String, FindingBlacklistInfo> blacklistById = blacklist.toMap();
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			FindingBlacklistInfo info = blacklistById.get(finding.getId());
			if (info != null && info.getRationale() != null
					&& info.getRationale().toLowerCase(Locale.ROOT).contains(lowerCaseFilter)) {
				result.add(finding);
			}
		}
		return result;
	}
}
