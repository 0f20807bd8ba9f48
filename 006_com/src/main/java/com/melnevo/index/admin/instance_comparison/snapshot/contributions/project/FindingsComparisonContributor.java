/*
 * Counts a project's findings per category and splits each count by blacklist state, so findings
 * can be compared between instances. createComparisonInput reads all findings at the default
 * branch as of endTimestamp and flattens the per-path lists. It loads the blacklist once as a map
 * keyed by finding ID, then files each finding under exactly one counter: non-blacklisted, false
 * positive or tolerated. createComparisonInputLegacy skips the counting and stores the findings
 * summary that a server returns. The contribution then renders that summary in its legacy format.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Extracts and summarizes findings in a project to compare them across Melnevo instances.
 */
public class FindingsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor */
	public FindingsComparisonContributor(StorageLayer storageLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(storageLayer, endTimestamp, projectId, projectAlias);
	}

	/** {@inheritDoc} */
	@Override
	public FindingsComparisonContribution createComparisonInput() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(projectStorageSystem, getHistoryAccessOption(), "");
		List<TrackedFinding> findings = new ArrayList<>();
		// The paths are dropped here, because the counts are kept per category only, not per file.
		findingsByPath.forEach((path, findingsForPath) -> findings.addAll(findingsForPath));

		// Turned into a map so that each finding's blacklist state is one lookup by ID rather than
		// a scan of the list.
		Map<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter
				.getBlacklist(getProjectStorageSystem(),
				getHistoryAccessOption())
				.toMap();
		FindingsComparisonContribution findingsComparisonContribution = new FindingsComparisonContribution("Findings",
				projectAlias);

		for (TrackedFinding finding : findings) {
			// A finding in group G with type T is counted under the key "G/T".
			String findingCategory = finding.getQualifiedGroupName() + "/" + finding.getTypeId();
			String findingId = finding.getId();
			// A finding that is not on the blacklist is counted once and skips the switch below.
			// So no finding is counted in more than one bucket.
			if (!blackListedEntries.containsKey(findingId)) {
				findingsComparisonContribution.incNonBlacklisted(findingCategory);
				continue;
			}
			FindingBlacklistInfo findingBlacklistInfo = blackListedEntries.get(findingId);
			// Only false positives and tolerations are counted; any other blacklist type is passed
			// to CCSMAssert.fail and adds to no counter.
			switch (findingBlacklistInfo.getType()) {
			case FALSE_POSITIVE:
				findingsComparisonContribution.incFalsePositive(findingCategory);
				break;
			case TOLERATION:
				findingsComparisonContribution.incToleration(findingCategory);
				break;
			default:
				CCSMAssert.fail("Unknown blacklist type: " + findingBlacklistInfo.getType());
				break;
			}
		}
		return findingsComparisonContribution;
	}

	/** {@inheritDoc} */
	@Override
	public FindingsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// The summary is asked for at the commit built by getCommitDescriptorDefaultBranch. That
		// commit pairs the server's default branch name with endTimestamp.
		return new FindingsComparisonContribution("Findings", projectAlias,
				new ServiceClient().getFindingsSummary("", getProjectId(), serverDetails,
						getCommitDescriptorDefaultBranch(serverDetails)));
	}
}
