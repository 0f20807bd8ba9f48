package com.melnevo.index.testgap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.melnevo.index.testgap.MethodInfoDelta.ChangedMethod;

/**
 * A {@link AnalysisStepBase} augmenting the issue IDs in the current branched
 * {@link MethodIssueIndex} with the current timestamp based on the linked
 * issues. In case of merge conflict resolution, all issue IDs are tracked to
 * ensure we don't miss any commit. Accordingly, merges to master will contain a
 * lot of issue IDs at the current timestamp.
 */
public class MethodIssueSynchronizer extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIssueIndex methodIssueIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodIssueIndex> oldMethodIssueIndexes;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex oldMethodInfoIndex;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	@Override
	public void execute() throws StorageException {
		// Without an issue tracker connector or an ISSUE_CSV report mapping, the step writes
		// nothing for this commit.
		if (!isIssueConnectorConfigured()) {
			return;
		}

		// Never empty: a commit without linked issues yields the single "[no-issue]" ID, so its
		// method changes are still recorded.
		List<String> currentIssueIds = getCurrentIssueIds();

		MethodInfoDelta delta = new MethodInfoDelta(methodInfoDelta, methodInfoIndex, oldMethodInfoIndex);
		// Only methods with no real predecessors count as added; moved methods get their mappings
		// from their predecessors instead.
		List<MethodLocation> addedLocations = extractLocationsActuallyAddedOnBranch(delta.getAddedMethods());
		Map<ChangedMethod, Map<String, Long>> changedMethods = createNewMappingsForChangedMethods(
				delta.getChangedLocations(), currentIssueIds);
		methodIssueIndex.updateMappings(currentIssueIds, getSchedulingCommit().getTimestamp(),
				delta.getDeletedLocations(), addedLocations, changedMethods);
	}

	private boolean isIssueConnectorConfigured() throws StorageException {
		return isIssueConnectorConfigured(metaIndex.getValue(ProjectConfiguration.class));
	}

	/** Returns whether the project has an issue tracker connector or a connector mapping reports to ISSUE_CSV. */
	public static boolean isIssueConnectorConfigured(ProjectConfiguration configuration) {
		UnmodifiableList<ConnectorConfiguration> connectors = configuration.getConnectors();
		Set<String> issueTrackers = new HashSet<>(
				CollectionUtils.map(EIssueTracker.values(), EIssueTracker::getReadableName));
		for (ConnectorConfiguration connector : connectors) {
			if (issueTrackers.contains(connector.getType())) {
				return true;
			}
			// Matched by substring, so any mapping text that contains the ISSUE_CSV name counts.
			String analysisReportMapping = connector.getOptionValue("Analysis report mapping");
			if (analysisReportMapping != null && analysisReportMapping.contains(EReportFormat.ISSUE_CSV.name())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Do not use direct predecessors as moved methods might be included (MOMs). We
	 * want to only add chunks that are actually added.
	 */
	private static List<MethodLocation> extractLocationsActuallyAddedOnBranch(List<AssociatedMethodInfo> addedMethods) {
		return addedMethods.stream().filter(MethodInfo::hasNoRealPredecessors).map(AssociatedMethodInfo::getLocation)
				.collect(Collectors.toList());
	}

	/** Creates mappings for both real and moved changed methods. */
	private Map<ChangedMethod, Map<String, Long>> createNewMappingsForChangedMethods(
			List<ChangedMethod> changedMethods, List<String> currentIssueIds) throws StorageException {
		Map<ChangedMethod, Map<String, Long>> unionedMappings = createUnionedPredecessorMappings(changedMethods);
		for (ChangedMethod changedMethod : changedMethods) {
			// Merge conflict resolutions always receive the current issues. Otherwise, changes
			// that come from a merge commit or are not real changes keep only their predecessors'
			// mappings.
			if (!changedMethod.isMergeConflictResolution()
					&& (changedMethod.isFromMergeCommit() || !changedMethod.isRealChange())) {
				// merges are naturally ignored, this is the case where we merge this branch to
				// a side branch
				continue;
			}
			for (String issueId : currentIssueIds) {
				// Overwrites an older timestamp for the same issue. The entry exists only if at
				// least one parent revision was visited in createUnionedPredecessorMappings.
				unionedMappings.get(changedMethod).put(issueId, getSchedulingCommit().getTimestamp());
			}
		}
		return unionedMappings;
	}

	/** Union the predecessor mappings from all branches as many to one mapping. */
	private Map<ChangedMethod, Map<String, Long>> createUnionedPredecessorMappings(
			List<ChangedMethod> changedMethods) throws StorageException {
		Map<ChangedMethod, Map<String, Long>> unionedPredecessorMappings = new HashMap<>();

		// One pass per parent revision. Each changed method's predecessor list is indexed by the
		// same branch index.
		for (int branchIndex = 0; branchIndex < oldMethodIssueIndexes.size(); branchIndex++) {
			List<MethodLocation> predecessorsOnBranch = getPredecessorsOnBranch(changedMethods, branchIndex);

			List<Map<String, Long>> oldMappings = oldMethodIssueIndexes.get(branchIndex)
					.getMappingsForLocations(predecessorsOnBranch);
			for (int i = 0; i < changedMethods.size(); i++) {
				ChangedMethod changedMethod = changedMethods.get(i);
				// Results are paired with methods by position: the i-th mapping belongs to the
				// i-th changed method.
				Map<String, Long> oldMapping = oldMappings.get(i);
				// Mappings are unioned across branches with the newer timestamp winning, e.g.
				// {A=5} and {A=9, B=3} give {A=9, B=3}.
				unionedPredecessorMappings.merge(changedMethod, oldMapping,
						MethodIssueSynchronizer::mergeMappings);
			}
		}

		return unionedPredecessorMappings;
	}

	/** Returns the predecessors for each element of {@code movedMethods}. */
	private static List<MethodLocation> getPredecessorsOnBranch(List<ChangedMethod> movedMethods, int branchIndex) {
		return CollectionUtils.map(movedMethods, movedMethod -> movedMethod.getPredecessors().get(branchIndex));
	}

	/**
	 * Creates a new map that contains the mappings of mapping1 and mapping2. If the
	 * same issue is mapped in both maps, the newer timestamp wins.
	 */
	private static Map<String, Long> mergeMappings(Map<String, Long> mapping1, Map<String, Long> mapping2) {
		// Copies mapping1, so neither input map is changed.
		Map<String, Long> newMapping = new HashMap<>(mapping1);
		mapping2.forEach((key, value) -> newMapping.merge(key, value, Long::max));
		return newMapping;
	}

	/** Returns all issue IDs for the current revision */
	private List<String> getCurrentIssueIds() throws StorageException {
		List<String> issuesForCurrentTimestamp = repositoryCommitIssueMappingIndex
				.getIssuesForCommit(getSchedulingCommit());

		if (CollectionUtils.isNullOrEmpty(issuesForCurrentTimestamp)) {
			return Collections.singletonList("[no-issue]");
		}

		return issuesForCurrentTimestamp;
	}
}
