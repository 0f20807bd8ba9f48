/*
 * Votes on pull requests by comparing the analyzed commit with the latest commit of the pull
 * request's target branch. openIndexes opens the merge request and commit indexes that the later
 * steps read. performVoting then looks up the pull request recorded for the log entry's revision
 * and resolves the target branch head. It computes the findings added since the common ancestor,
 * drops blacklisted ones, and passes the resulting count to the platform-specific
 * createCommitStatus. Inline comments follow only when detailed line comments are enabled, and no
 * voting input is calculated or persisted.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.merge_request.voting.VotingRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Triggered for commits that are associated with pull requests. The trigger
 * analyzes the added findings and votes for or against the pull request.
 */
public abstract class PullRequestAnnotationTriggerBase extends CommitVotingTriggerBase<Void> {

	/**
	 * Opened in openIndexes and used both to decide which log entries are relevant and to find the
	 * pull request for a revision.
	 */
	private MergeRequestIndex mergeRequestIndex;
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		super.openIndexes(schedulingCommit);
		// Both indexes must be opened here because isRelevantLogEntry and performVoting read these
		// fields without opening anything themselves.
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	@Override
	protected VotingRecord.EVotingState performVoting(SchedulingParameters parameters, Void input)
			throws StorageException {
		// The latest commit and log entry for the connector are analyzed. The result is VOTED even
		// when the inner performVoting returns early because the target branch has no commit.
		performVoting(parameters.schedulingCommit, parameters.latestCommitForConnector,
				parameters.latestLogForConnector, parameters.connector);
		return VotingRecord.EVotingState.VOTED;
	}

	@Override
	protected Void calculateVotingInput(SchedulingParameters parameters) {
		// Voting needs no precomputed input, since everything is derived inside performVoting.
		return null;
	}

	@Override
	protected void persistVotingInput(Void input) {
		// nothing to persist
	}

	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
								 RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException {
		// The revision is expected to have a merge request entry; isRelevantLogEntry uses the same
		// lookup as its filter, and get() throws NoSuchElementException when the entry is absent.
		MergeRequestIndex.MergeRequestInfo mergeRequestInfo = mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).get();
		Optional<ParentedCommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequestInfo.getTargetBranch());
		// Without a known commit on the target branch there is nothing to compare against, so no
		// commit status is created.
		if (!targetCommit.isPresent()) {
			return;
		}

		try {
			// The analysis commit, not the scheduling commit, is compared against the target
			// branch head.
			List<TrackedFinding> addedFindings = determineAddedFindings(analysisCommit, targetCommit.get());
			createCommitStatus(getAddedFindingsCountForVoting(connector, addedFindings), analysisCommit,
					targetCommit.get(), mergeRequestInfo, repositoryLogEntry, connector);
			// Inline comments come after the commit status and receive the full blacklist-filtered
			// list, which still includes yellow findings when votes ignore them.
			if (isDetailedLineCommentsForFindingsEnabled(connector)) {
				addInlineComments(connector, addedFindings, mergeRequestInfo, analysisCommit);
			}
		} catch (ServiceException | ServiceCallException e) {
			// Service failures are only logged, so performVoting returns normally and the vote is
			// still reported.
			getLogger().error("Failed to determine added findings: " + e.getMessage(), e);
		}
	}

	/**
	 * Calculates the added findings for the given pull request.
	 */
	private List<TrackedFinding> determineAddedFindings(CommitDescriptor analysisCommit, CommitDescriptor targetCommit)
			throws StorageException, ServiceException {
		String projectName = jobDescriptor.getProjectName();
		// Opens the project's own storage system, so that the findings calculation and the commit
		// index read this project's data.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rootStorageSystemProvider.openStorageSystem(projectName));
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(projectName, projectStorageSystem,
				storageLayer);

		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The merge base is the common ancestor against which added findings are measured; without
		// one, no delta can be computed.
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(
				analysisCommit, targetCommit, commitIndex);
		if (!resolvedMergeParentInfo.isPresent()) {
			throw new BadRequestException(
					"Could not find a common ancestor commit for " + analysisCommit + " and " + targetCommit
							+ ". Maybe the analyzed history is too short?");
		}

		// The delta compares the analysis commit with the target commit relative to the merge
		// base, and only its added findings are kept.
		FindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(analysisCommit,
				targetCommit, new FindingsFilterSettings(), calculationInfo, resolvedMergeParentInfo.get());
		List<TrackedFinding> addedFindings = findingDelta.getAddedFindings();

		return applyBlacklisting(analysisCommit, addedFindings);
	}

	/**
	 * Filters blacklisted findings from added findings.
	 */
	private List<TrackedFinding> applyBlacklisting(CommitDescriptor analysisCommit,
			List<TrackedFinding> addedFindings) throws StorageException {
		// Reads the blacklist at the head of the analyzed commit's branch, so blacklistings
		// recorded on that branch apply.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(
				FindingBlacklistIndex.class, HistoryAccessOption.readHead(analysisCommit.getBranchName()));
		// Any null entries are dropped before the blacklisted finding ids are collected into a set
		// for lookup.
		List<FindingBlacklistInfo> blacklistInfos = blacklistIndex
				.getValues(CollectionUtils.map(addedFindings, TrackedFinding::getId));
		Set<String> blacklistedIds = new HashSet<>(
				CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull, FindingBlacklistInfo::getFindingId));
		// Example: with added findings A, B and C and only B blacklisted, the result holds A and
		// C.
		return CollectionUtils.filter(addedFindings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	/**
	 * @return the number of findings which should be added as votes against the pull
	 * request. Takes into account whether yellow findings should be ignored or not.
	 */
	private static int getAddedFindingsCountForVoting(ConnectorConfiguration connector,
													  List<TrackedFinding> addedFindings) {
		if (isIgnoreYellowFindingsForVotesEnabled(connector)) {
			// Only RED findings count when yellow findings are ignored; for example, two red and
			// three yellow added findings give 2 instead of 5.
			return (int) addedFindings.stream().filter(finding -> finding.getAssessment() == ETrafficLightColor.RED).count();
		}
		return addedFindings.size();
	}

	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// Picks a connector of this trigger's type whose identifier equals the given one. If
		// several match, findAny may return any of them, and if none match, get() throws
		// NoSuchElementException.
		return metaIndex.getValue(ProjectConfiguration.class).getConnectorsByName(getRepositoryConnector().getReadableName()).stream().filter(connector -> connector.getIdentifier().equals(repositoryIdentifier)).findAny().get();
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		// Only log entries whose revision has a merge request entry are voted on.
		return mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).isPresent();
	}

	/**
	 * @return the repository connector this trigger can handle
	 */
	protected abstract ERepositoryConnector getRepositoryConnector();

	/**
	 * Executed by the trigger to create a commit status.
	 *
	 * @param addedFindingsCount the number of findings which should be added as votes against the pull
	 * request. Takes into account whether yellow findings should be ignored or not.
	 */
	protected abstract void createCommitStatus(int addedFindingsCount,
											   CommitDescriptor analyzedCommit, CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
											   RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException, ServiceCallException;

	/**
	 * Adds the added findings as inline comments to the pull request, after its commit status, if detailed line
	 * comments are enabled for the connector. Platforms without inline comments leave this empty.
	 */
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindingsForVoting,
			MergeRequestIndex.MergeRequestInfo pullRequestInfo, CommitDescriptor currentCommit)
			throws StorageException, ServiceCallException {
		// no inline comments by default
	}

	/**
	 * @return the repository name configured for the given connector
	 */
	protected static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getOptionValue("Repository name");
	}
}
