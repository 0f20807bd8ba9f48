package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving findings list for any element in the uniform path
 * tree.
 */
@ASolmeRioService(id = "findings/", scopes = {
		ESolmeRioServiceScope.PROJECT }) @ASolmeRioServiceDoc(description = "Returns the list of findings for an element or a resource sub-tree.") @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TrackedFinding>", description = "Returns the findings for the element provided after the slash. For recursive queries, "
		+ "these are all findings found in the sub-tree. Filter parameters allow to only retrieve findings "
		+ "in a specific category and/or group. There is an upper limit for the number of returned findings.") @ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", description = "If this is true, the findings are adjusted to match a pretty printed version of the code. "
				+ "This may not be used together with recursive queries to directories."),
		@ASolmeRioServiceParameterDoc(name = "all", methods = EHttpMethod.GET, description = "If this is true, the finding list is not truncated to 300 elements."),
		@ASolmeRioServiceParameterDoc(name = "with-count", methods = EHttpMethod.GET, description = "If this is true, the finding list is not returned plainly, but wrapped in in a FindingsWithCount "
				+ "object, that contains additional count information."),
		@ASolmeRioServiceParameterDoc(name = "start", methods = EHttpMethod.GET, description = "If this parameter is given, the findings returned will start from this index (0 based), i.e. the first "
				+ "start findings in the list (for current sorting) will be skipped."),
		@ASolmeRioServiceParameterDoc(name = "max", methods = EHttpMethod.GET, description = "Limits the number of findings returned. If also the parameter 'all' is used, the limit is "
				+ "ignored. Providing no limit will use the default limit of 300."),
		@ASolmeRioServiceParameterDoc(name = "qualified-name", methods = EHttpMethod.GET, description = "If this parameter is given, general findings and such covering the specified qualified location "
				+ "are returned."),
		@ASolmeRioServiceParameterDoc(name = "format", methods = EHttpMethod.GET, description = "Sets the export format used. If this is set, a download header will be added. If this is not given, "
				+ "XML or JSON is returned as usual.") }) public class ElementFindingsService
		extends ElementFindingsServiceBase {

	/**
	 * Parameter that, if set to true, will not truncate the finding list.
	 * Otherwise the list is truncated to the maximal number of results.
	 */
	public static final String ALL_FINDINGS_PARAMETER = "all";

	/**
	 * Parameter that, if set to true, will return the findings wrapped in a
	 * FindingsWithCount object.
	 */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/** Start index at which findings are selected. */
	public static final String START_INDEX_PARAMETER = "start";

	/** Number of maximal results returned. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/**
	 * Qualified name. If this parameter is given, only findings located in a
	 * direct sub block of the specified qualified location are returned.
	 */
	public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";

	/**
	 * The format parameter describing the findings export format used.
	 */
	public static final String EXPORT_FORMAT_PARAMETER_NAME = "format";

	/** Maximal number of returned findings. */
	public static final int FINDINGS_LIMIT = 300;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked before the path is read, so a caller without read access learns nothing about
		// the target.
		getPermissions().checkReadCurrentProject();
		// Strips a trailing slash so "src/main/" and "src/main" resolve to the same key
		// "src/main".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		boolean recursive = query.getBooleanParameter("recursive");
		// The result is a plain finding list, a FindingsWithCount wrapper or an export download,
		// depending on the query parameters.
		Object result = processQuery(query, uniformPath, determineHistoryOption(query), recursive);
		return serializeObjectToHttp(result, query);
	}

	/** Processes the query after the target has been extracted. */
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// Filtering and sorting happen before range selection, so "start" and "max" index into the
		// sorted, filtered list.
		List<TrackedFinding> filteredFindings = retrieveFilteredSortedFindings(query, uniformPath, historyAccessOption,
				recursive);
		// The range is cut before the pretty-print and qualified-name steps, so those steps can
		// leave fewer than "max" findings.
		List<TrackedFinding> selectedFindings = selectFindingsRange(filteredFindings, query);

		boolean pretty = query.getBooleanParameter("pretty");
		// The adjuster is built for the single target element, not for each finding's own path.
		if (pretty) {
			selectedFindings = prettyPrintAdjustFindings(selectedFindings, query.getTargetAsUniformPath(),
					historyAccessOption);
		}

		String qualifiedName = query.getStringParameter(QUALIFIED_NAME_PARAMETER);
		if (qualifiedName != null) {
			selectedFindings = filterFindingsByQualifiedName(selectedFindings, qualifiedName);
		}

		// Only the findings actually returned get their death commits updated.
		updateDeathCommits(selectedFindings, historyAccessOption);

		String formatString = query.getStringParameter(EXPORT_FORMAT_PARAMETER_NAME);
		if (formatString != null) {

			// Case-insensitive lookup; an unknown name yields null, which is reported as a bad
			// request.
			EFindingsExportFormat format = EnumUtils.valueOfIgnoreCase(EFindingsExportFormat.class, formatString);
			if (format == null) {
				throw new BadRequestException("Invalid export format: " + formatString);
			}

			// An export format takes precedence over "with-count".
			return format.createFindingsExportDownload(selectedFindings,
					BaseUrlOption.getBaseUrl(getGlobalStorageSystem()), getServiceInfo().getProjectId());
		}

		if (query.getBooleanParameter(INCLUDE_COUNT_INFORMATION_PARAMETER)) {
			// The counters are instance fields set by applyBlacklistFilter during retrieval in
			// this same call. They count findings after the baseline, assessment, regex and task
			// filters, but before rationale filtering and range selection.
			return new FindingsWithCount(selectedFindings, numberOfNonBlacklistedFindings, numberOfToleratedFindings,
					numberOfFalsePositives);
		}

		return selectedFindings;
	}

	/**
	 * Retrieves the list of sorted findings according to filters.
	 *
	 * @param query               finding filter parameters
	 * @param uniformPath         path of element to retrieve findings for
	 * @param historyAccessOption history access option used to read the findings
	 * @param recursive           if true, retrieve findings for sub-tree, else only
	 *                            direct findings
	 * @return sorted list of findings
	 */
	protected List<TrackedFinding> retrieveFilteredSortedFindings(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException, ServiceException {
		TrackedFindingsIndex index = openFindingsIndex(historyAccessOption);
		FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);
		List<TrackedFinding> filteredFindings = retrieveFindings(uniformPath, historyAccessOption, recursive, index,
				filterSettings);
		// Each filter returns a new list; the order matters because the blacklist step records its
		// counts on whatever earlier filters left.
		filteredFindings = filterByBaseline(query, filteredFindings);
		filteredFindings = FindingFilterUtils.filterByAssessment(filteredFindings, filterSettings);
		filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings, filterSettings);
		filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings,
				openProjectIndex(TaskIndex.class, null), filterSettings);
		filteredFindings = applyBlacklistFilter(query, filteredFindings);
		// The blacklist is read again with the query's own history option.
		filteredFindings = FindingFilterUtils.filterByBlacklistRationale(filteredFindings,
				filterSettings.getBlacklistRationaleFilter(),
				FindingsBlacklistFilter.getBlacklist(getProjectStorageSystem(), determineHistoryOption(query)));
		// Sorts in place as the last step, so paging follows the requested order.
		sortFindings(filteredFindings, query);
		return filteredFindings;
	}

	private List<TrackedFinding> retrieveFindings(String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive, TrackedFindingsIndex index, FindingsFilterSettings filterSettings)
			throws StorageException {
		// Always returns a fresh mutable list, never null, even when the element has no findings.
		List<TrackedFinding> filteredFindings = new ArrayList<>();
		if (recursive) {
			filteredFindings.addAll(FindingFilterUtils
					.filterByCategoryAndGroups(getFindingsRecursive(uniformPath, historyAccessOption), filterSettings));
		} else {
			// The architecture path prefix is removed so the path matches the index key; only the
			// element's own entry is read.
			ArrayList<TrackedFinding> findings = index
					.getValue(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath));

			// A missing index entry means the element has no findings.
			if (findings != null) {
				filteredFindings.addAll(FindingFilterUtils.filterByCategoryAndGroups(findings, filterSettings));
			}
		}
		return filteredFindings;
	}

	/**
	 * Filters the given findings list and returns all findings relevant for the
	 * given qualified name, i.e. those located in a direct sub block of it.
	 */
	private static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
			String qualifiedName) {
		List<TrackedFinding> selectedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// Keeps the input order of the findings.
			if (isFindingRelevant(qualifiedName, finding)) {
				selectedFindings.add(finding);
			}
		}
		return selectedFindings;
	}

	/**
	 * Returns true if the finding has a {@link QualifiedNameLocation} and either
	 * this location or one of its qualified secondary locations lies in a direct
	 * sub block of the specified qualified name (QN).
	 */
	private static boolean isFindingRelevant(String qualifiedName, TrackedFinding finding) {
		// Secondary locations are only checked when the primary location is a qualified name
		// location; every other finding is dropped.
		if (finding.getLocation() instanceof QualifiedNameLocation) {
			if (affectsDirectSubBlock(qualifiedName,
					((QualifiedNameLocation) finding.getLocation()).getQualifiedName())) {
				return true;
			}
			for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
				if (secondaryLocation instanceof QualifiedNameLocation && affectsDirectSubBlock(qualifiedName,
						((QualifiedNameLocation) secondaryLocation).getQualifiedName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the given findingLocation is in a direct sub block of the
	 * specified qualifiedName.
	 */
	private static boolean affectsDirectSubBlock(String qualifiedName, String findingLocation) {
		// Example: with qualifiedName "a/b", location "a/b/c" leaves "/c" (one slash, true).
		// "a/b/c/d" leaves "/c/d" (two slashes, false). "a/b" leaves "" (false).
		if (findingLocation.startsWith(qualifiedName)) {
			findingLocation = findingLocation.substring(qualifiedName.length());
			int numberOfSubBlocks = StringUtils.countCharacter(findingLocation, '/');
			return findingLocation.startsWith("/") && numberOfSubBlocks == 1;
		}
		return false;
	}

	/**
	 * Selects only the members of the given list of findings that are in the given
	 * range. The range is computed from the
	 * {@value ElementFindingsService#MAX_RESULTS_PARAMETER},
	 * {@value ElementFindingsService#ALL_FINDINGS_PARAMETER} and
	 * {@value ElementFindingsService#START_INDEX_PARAMETER} parameters.
	 * 
	 * @throws BadRequestException if range parameters are malformed.
	 */
	private static List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings, HttpQuery query)
			throws BadRequestException {
		// Defaults are start 0 and max 300. Example: start 10, max 20 and 25 findings give end =
		// min(30, 25) = 25, so indices 10 to 24 are returned.
		int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
		int end = start + query.getIntParameter(MAX_RESULTS_PARAMETER, FINDINGS_LIMIT);
		end = Math.min(end, findings.size());
		// "all" overrides "max" but still honours "start".
		if (query.getBooleanParameter(ALL_FINDINGS_PARAMETER)) {
			end = findings.size();
		}

		// A start at or beyond the end yields an empty list instead of reaching subList.
		if (start >= end) {
			return new ArrayList<>();
		}
		// Copies the range, so later steps that replace or filter the list do not work on a view
		// of the input.
		return new ArrayList<>(findings.subList(start, end));
	}

	/**
	 * Adjust findings for pretty printed code and removes those findings for which
	 * no pretty printed location exists (i.e., pretty adjustement returns null).
	 */
	private ArrayList<TrackedFinding> prettyPrintAdjustFindings(List<TrackedFinding> findings,
			UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		// Built once for the target path and reused for every finding.
		LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(
				uniformPath,
				historyAccessOption,
				getProjectStorageSystem());

		ArrayList<TrackedFinding> adjustedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// Findings without a pretty-printed location are dropped; the others are changed in
			// place.
			ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
			if (adjustedLocation != null) {
				// Mutates the finding object itself, not a copy.
				finding.setLocation(adjustedLocation);
				adjustedFindings.add(finding);
			}
		}

		return adjustedFindings;
	}

	/** A Wrapper for findings which will also store several finding counts. */
	@ExportToJavaScript
	public static class FindingsWithCount {

		/** The findings property name. */
		private static final String FINDINGS_PROPERTY = "findings";

		/**
		 * The property name of the number of non-blacklisted findings in the database.
		 */
		private static final String NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY = "nonBlacklistedFindingsCount";

		/** The property name of the toleration blacklisted number of findings. */
		private static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";

		/** The property name of the number of false positives blacklisted findings. */
		private static final String FALSE_POSITIVES_COUNT_PROPERTY = "falsePositivesCount";

		/** The Findings. */
		@JsonProperty(FINDINGS_PROPERTY)
		private final List<TrackedFinding> findings;

		/** The number of non-blacklisted findings in the database. */
		@JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY)
		private final int nonBlacklistedFindingsCount;

		/** The number of tolerated blacklisted findings. */
		@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY)
		private final int toleratedFindingsCount;

		/** The number of false positive blacklisted findings. */
		@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY)
		private final int falsePositivesCount;

		/** Constructor. */
		@JsonCreator
		public FindingsWithCount(@JsonProperty(FINDINGS_PROPERTY) List<TrackedFinding> findings,
				@JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY) int nonBlacklistedFindingsCount,
				@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount,
				@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY) int falsePositivesCount) {
			// The list is stored as given.
			this.findings = findings;
			this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
			this.toleratedFindingsCount = toleratedFindingsCount;
			this.falsePositivesCount = falsePositivesCount;
		}

		/** Returns the findings. */
		public List<TrackedFinding> getFindings() {
			return findings;
		}

		/** Returns the number of non-blacklisted findings in the database. */
		public int getNonBlacklistedFindingsCount() {
			return nonBlacklistedFindingsCount;
		}

		/** Returns the number of tolerated blacklisted findings. */
		public int getToleratedFindingsCount() {
			return toleratedFindingsCount;
		}

		/** Returns the number of false positives blacklisted findings. */
		public int getFalsePositivesCount() {
			return falsePositivesCount;
		}

	}
}
