package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaseliningUtils;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;

/** A Base Service for retrieving findings. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline name or baseline timestamp, with regards to which the findings shall be filtered."),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filter. All mentioned assessment colors will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regex filter. Filters findings by this regex. Considered Fields are Message and Location. Matches will be included in the result."),
		@ASolmeRioServiceParameterDoc(name = "exclude-regex", description = "Whether regex excludes or includes findings."),
		@ASolmeRioServiceParameterDoc(name = FilteredFindingsServiceBase.CHANGED_CODE_FINDINGS_PARAMETER_NAME, description = "If this is true, findings in changed code as included as well. Only used if a baseline is provided as well."),
		@ASolmeRioServiceParameterDoc(name = "blacklisted", description = "The blacklist filtering option. Type: EBlacklistingOption."),
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public abstract class FilteredFindingsServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** The Baseline parameter description. */
	public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

	/**
	 * Accepts a boolean.
	 * 
	 * If this is true, findings in changed code as included as well. Only used if
	 * a baseline is provided as well.
	 */
	public static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";

	/** The number of toleratedFindings blacklisted findings. */
	protected int numberOfToleratedFindings = 0;

	/** The number of false positive blacklisted findings. */
	protected int numberOfFalsePositives = 0;

	/** The number of non-blacklisted findings. */
	protected int numberOfNonBlacklistedFindings = 0;

	/**
	 * @param historyAccessOption history access option used to open the index
	 * @return the Findings index in the project storage.
	 */
	protected TrackedFindingsIndex openFindingsIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
	}

	/**
	 * Removes all findings that were born in or before the baseline commit.
	 */
	protected List<TrackedFinding> filterByBaseline(HttpQuery query, List<TrackedFinding> findings)
			throws StorageException, ServiceException {
		long baselineTimestamp = BaseliningUtils.getBaselineTimestamp(query, getProjectStorageSystem());
		// -1 means no baseline was given
		if (baselineTimestamp == -1L) {
			// Returns a copy even without a baseline, so the caller always gets a list distinct
			// from the input.
			return new ArrayList<>(findings);
		}

		List<TrackedFinding> baselineRejected = new ArrayList<>();
		List<TrackedFinding> baselinedFindings = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			// The comparison is inclusive: with a baseline of 1000, a finding born at 1000 is
			// rejected and one born at 1001 is kept.
			if (finding.getBirthCommit().getTimestamp() <= baselineTimestamp) {
				baselineRejected.add(finding);
			} else {
				baselinedFindings.add(finding);
			}
		}

		// Only findings rejected by the baseline are candidates. Those in code changed since the
		// baseline are appended after the kept ones, so the result is not in input order.
		if (query.getBooleanParameter(CHANGED_CODE_FINDINGS_PARAMETER_NAME)) {
			// Uses the query's history option, not the one the findings were read with.
			CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, determineHistoryOption(query));
			baselinedFindings
					.addAll(codeChangeIndex.reduceToFindingsInChangedCode(baselineRejected, baselineTimestamp));
		}

		return baselinedFindings;
	}

	/**
	 * Returns findings for the element at the given uniform path, recursively over
	 * the whole subtree (using resource/architecture).
	 * 
	 * @param uniformPath         uniform path to get findings for
	 * @param historyAccessOption history access option used to read the findings
	 * @return a list of all retrieved findings
	 */
	protected List<TrackedFinding> getFindingsRecursive(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {

		// Findings are grouped per path; the paths are discarded and only the findings are
		// concatenated.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, uniformPath);

		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}

		return findings;
	}

	/**
	 * Updates the death commits of the given findings from the head of the branch,
	 * unless the history option already reads the head.
	 */
	protected void updateDeathCommits(List<TrackedFinding> findings, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// When reading at an earlier point, death commits come from the branch head. They can
		// therefore reflect deaths after the queried time.
		if (historyAccessOption.isReadHead()) {
			return;
		}
		String branchName = historyAccessOption.getBranchName();
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branchName);
		TrackedFindingsByIdIndex findingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				accessBranchHead);
		// Updates the given finding objects in place.
		findingsByIdIndex.updateDeathCommits(findings);
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {

		// include the last change of the finding blacklist, as the blacklist
		// influences the returned findings
		FindingBlacklistIndex blacklistIndex = getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(query));

		// Adding the blacklist's last change time makes any blacklist edit change the hash, so
		// cached responses are not reused. A blacklist that has never changed contributes -1.
		return Digester
				.createMD5Digest(super.generateContentHash(query) + blacklistIndex.getLastChangeTimestamp().orElse(-1L));
	}

	/**
	 * Applies the blacklist filter to the given list of findings and updates the
	 * count fields of this object accordingly. See
	 * {@link FindingsBlacklistFilter#applyBlacklistFilter(List)} for details.
	 */
	protected List<TrackedFinding> applyBlacklistFilter(HttpQuery query, List<TrackedFinding> findings)
			throws StorageException, BadRequestException {
		// Defaults to "excluded" when the parameter is absent; matching of the value is
		// case-insensitive.
		EBlacklistingOption blacklistingOption = EnumUtils.valueOfIgnoreCase(EBlacklistingOption.class,
				query.getStringParameter("blacklisted", "excluded"));
		PairList<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter
				.getBlacklist(getProjectStorageSystem(), determineHistoryOption(query));
		FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(blacklistingOption,
				blackListedEntries);
		List<TrackedFinding> filteredFindings = findingsBlacklistFilter.applyBlacklistFilter(findings);
		// The counters are overwritten on every call and hold the values of the most recent call
		// on this instance.
		updateFindingCounters(findingsBlacklistFilter);
		return filteredFindings;
	}

	/** Updates the finding counters with the values from the blacklistFilter. */
	private void updateFindingCounters(FindingsBlacklistFilter findingsBlacklistFilter) {
		numberOfToleratedFindings = findingsBlacklistFilter.getNumberOfToleratedFindings();
		numberOfFalsePositives = findingsBlacklistFilter.getNumberOfFalsePositives();
		numberOfNonBlacklistedFindings = findingsBlacklistFilter.getNumberOfNonBlacklistedFindings();
	}
}
