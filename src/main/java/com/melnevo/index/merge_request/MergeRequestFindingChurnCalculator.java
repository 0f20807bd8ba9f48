package com.melnevo.index.merge_request;

import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Computes the finding churn of a merge request: the findings that merging the source commit into the target commit
 * would add, remove, or leave in changed code. The churn is aggregated from the finding churn lists of the source
 * commits that the target does not contain yet (the commits since the merge base).
 */
public class MergeRequestFindingChurnCalculator {

	/**
	 * Returns the finding delta of merging the source into the target. The churn of the commits of the merge base
	 * info is aggregated from the oldest to the newest commit: a finding that is added and removed again on the source
	 * branch (or the other way round) counts as neither added nor removed. The findings are then filtered by the
	 * category/group, assessment and regex filters of the given settings.
	 */
	public static FindingDelta getFindingDeltaForMerge(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			FindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo,
			MergeBaseInfo mergeBaseInfo) throws StorageException {
		FindingChurnListIndex churnListIndex = calculationInfo.getProjectStorageSystem()
				.openProjectIndex(FindingChurnListIndex.class, null);

		// the ancestors are newest first, the churn is replayed oldest first
		List<ParentedCommitDescriptor> commits = new ArrayList<>(mergeBaseInfo.getAncestorsOfSource());
		Collections.reverse(commits);
		List<FindingChurnList> churnLists = churnListIndex.getEntries(commits);

		Map<String, TrackedFinding> added = new LinkedHashMap<>();
		Map<String, TrackedFinding> removed = new LinkedHashMap<>();
		Map<String, TrackedFinding> inChangedCode = new LinkedHashMap<>();
		for (FindingChurnList churnList : churnLists) {
			if (churnList == null) {
				continue;
			}
			for (TrackedFinding finding : churnList.getAddedFindings()) {
				if (removed.remove(finding.getId()) == null) {
					added.put(finding.getId(), finding);
				}
			}
			for (TrackedFinding finding : churnList.getRemovedFindings()) {
				inChangedCode.remove(finding.getId());
				if (added.remove(finding.getId()) == null) {
					removed.put(finding.getId(), finding);
				}
			}
			for (TrackedFinding finding : churnList.getFindingsInChangedCode()) {
				if (!added.containsKey(finding.getId())) {
					inChangedCode.put(finding.getId(), finding);
				}
			}
		}

		return new FindingDelta(filter(added.values(), filterSettings), filter(inChangedCode.values(), filterSettings),
				filter(removed.values(), filterSettings));
	}

	/** Applies the category/group, assessment and regex filters of the settings. */
	private static List<TrackedFinding> filter(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) {
		List<TrackedFinding> result = FindingFilterUtils.filterByCategoryAndGroups(new ArrayList<>(findings),
				filterSettings);
		result = FindingFilterUtils.filterByAssessment(result, filterSettings);
		return FindingFilterUtils.filterByRegex(result, filterSettings);
	}
}
