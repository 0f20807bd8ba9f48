package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * For a given issue, determines the filtered {@link FindingChurnList}s for every commit within the issue.
 */
public abstract class FindingChurnsByIssueServiceBase extends SolmeRioServiceBase {

	/** The commits included in the given issue. */
	private Set<CommitDescriptor> commitsForIssue;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Rejects a missing issue ID before any permission check or index access.
		if (StringUtils.isEmpty(query.getTarget())) {
			throw new BadRequestException("Expected issue id as query target, but was " + query.getTarget());
		}

		getPermissions().checkReadCurrentProject();

		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, null);

		String issueID = query.getTarget();

		RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		// A null result from the mapping index is treated like an issue without commits.
		List<CommitDescriptor> commitList = CollectionUtils
				.emptyIfNull(repositoryCommitIssueMappingIndex.getCommitsForIssue(issueID));
		// Stored in a field because removeFindingsCreatedWithinIssue reads it. It must be set
		// before filterFindings runs. The set is used only for membership tests.
		commitsForIssue = new HashSet<>(commitList);

		if (commitsForIssue.isEmpty()) {
			return serializeObjectToHttp(Collections.emptyList(), query);
		}

		// Looked up with the original list, so order and duplicates are kept. Commits without a
		// churn entry give null elements, which are dropped on the next line.
		List<FindingChurnList> allChurns = index.getEntries(commitList);
		allChurns.removeIf(Objects::isNull);

		// Must run before filterFindings, so the alive checks there see death commits from the
		// branch head rather than the stored churn state.
		updateDeathTimestamp(allChurns);
		filterFindings(allChurns);

		return createResult(allChurns, query);
	}

	/** Creates the {@link HttpResult} for this service. */
	protected abstract HttpResult createResult(List<FindingChurnList> allChurns, HttpQuery query);

	/**
	 * Sets the death commit of the churn findings. Since the {@link FindingChurnListIndex} entries do not carry the
	 * current finding state, the {@link TrackedFindingsByIdIndex} is used to fetch the full {@link TrackedFinding}
	 * objects.
	 */
	private void updateDeathTimestamp(List<FindingChurnList> allChurns) throws StorageException {
		for (FindingChurnList churns : allChurns) {
			// Opened once per churn list because commits of one issue may lie on different
			// branches.
			TrackedFindingsByIdIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
					HistoryAccessOption.readHead(churns.getCommit().getBranchName()));

			Map<String, TrackedFinding> churnFindings = churns.getAllFindings();

			List<String> findingIds = new ArrayList<>(churnFindings.keySet());
			List<TrackedFinding> findings = trackedFindingsIndex.getValues(findingIds);
			// Relies on getValues answering by position. Unknown IDs are skipped silently here,
			// unlike in FindingChurnListService.
			for (int i = 0; i < findingIds.size(); i++) {
				TrackedFinding trackedFinding = findings.get(i);
				if (trackedFinding != null) {
					CommitDescriptor deathCommit = trackedFinding.getDeathCommit();
					if (deathCommit != null) {
						churnFindings.get(trackedFinding.getId()).setDeathCommit(deathCommit);
					}
				}
			}
		}
	}

	/**
	 * Removes findings that were created within this issue, i.e. whose birth commit belongs to the issue.
	 *
	 * @return only the findings created outside of the issue.
	 */
	private Set<TrackedFinding> removeFindingsCreatedWithinIssue(Set<TrackedFinding> findingChurnList) {
		Set<TrackedFinding> realRemovedFindings = new HashSet<>();
		for (TrackedFinding finding : findingChurnList) {
			CommitDescriptor birthCommit = finding.getBirthCommit();
			// Birth commits are compared by equality with the issue's commits. A finding both
			// added and removed within the issue therefore drops out of the removed lists.
			if (!commitsForIssue.contains(birthCommit)) {
				realRemovedFindings.add(finding);
			}
		}
		return realRemovedFindings;
	}

	/**
	 * Removes the findings that have been marked as dead.
	 *
	 * @return only the alive findings.
	 */
	private static Set<TrackedFinding> removeDeadFindings(Set<TrackedFinding> findingChurnList) {
		Set<TrackedFinding> findingsStillAlive = new HashSet<>();
		for (TrackedFinding finding : findingChurnList) {
			if (finding.isAlive()) {
				findingsStillAlive.add(finding);
			}
		}
		return findingsStillAlive;
	}

	/**
	 * Filters the findings in each {@link FindingChurnList}: added findings are reduced to the alive ones and
	 * removed findings to those not created within the issue.
	 */
	private void filterFindings(List<FindingChurnList> findingChurnLists) {
		// Collects the findings in changed code across all commits of the issue, without
		// duplicates.
		Set<TrackedFinding> findingsInChangedCode = new HashSet<>();

		for (int i = 0; i < findingChurnLists.size(); i++) {
			FindingChurnList churn = findingChurnLists.get(i);
			churn.replaceAddedFindings(removeDeadFindings(churn.getAddedFindings()));
			churn.replaceRemovedFindings(removeFindingsCreatedWithinIssue(churn.getRemovedFindings()));
			churn.replaceFindingsRemovedInBranch(removeFindingsCreatedWithinIssue(churn.getFindingsRemovedInBranch()));
			churn.replaceFindingsAddedInBranch(removeDeadFindings(churn.getFindingsAddedInBranch()));
			// Only findings that are alive and born outside the issue count as being in changed
			// code.
			findingsInChangedCode.addAll(
					removeFindingsCreatedWithinIssue(removeDeadFindings(churn.getFindingsInChangedCode())));
			// Set all "findingsInChangedCode" to the empty set except for the first FindingChurnList that then
			// contains all the findings that were ever in changed code within the issue.
			if (i > 0) {
				churn.replaceFindingsInChangedCode(Collections.emptySet());
			}
		}

		// replaceFindingsInChangeCode for first element only since the others are now all set to the empty set.
		if (findingChurnLists.size() > 0) {
			// The first surviving entry, in commit-list order, receives the union. With an empty
			// list nothing is set.
			findingChurnLists.get(0).replaceFindingsInChangedCode(findingsInChangedCode);
		}
	}

}
