package com.melnevo.index.repository.git.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Ints;
import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.comments.ReviewCommentResolutionReasonParameters;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.voting.VotingRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Base recipe for recipes voting on commits. */
public abstract class CommitVotingTriggerBase<VotingInput> extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The first %s takes the finding count and the second takes the Melnevo link.
	 */
	public static final String LINE_COMMENT_LIMIT_WARNING = """

			There are %s added findings. This number exceeds the set limit for findings to be shown as individual \
			comments. Please navigate to [Melnevo](%s) instead for more findings details.

			""";

	private ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	/** The branch-aware index of the current analysis state of all active branches. */
	protected BranchAnalysisStateIndex analysisStateIndex;

	/** Project meta index. */
	protected MetaIndex metaIndex;

	/** History-aware index for repository log data. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** Global index of all Melnevo options. */
	protected ServerOptionIndex serverOptionIndex;

	/** History-aware index of latest external upload times per partition. */
	private ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

	/** The {@link RepositoryOriginalPathIndex#createView(String)} for the provided repository. */
	protected RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPathView;

	/** History-aware index holding information about Melnevo's votes. */
	protected VotingRecordIndex votingRecordIndex;

	/** History-aware index for commit descriptors. */
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** The timestamp of the latest code commit for the current scheduling commit. */
	private OptionalLong latestCodeTimestamp;

	private CommitTree commitTree;

	/** The identifier of the connector whose tree is held in {@link #commitTree}. */
	private String commitTreeConnectorIdentifier;

	@Override
	public final void execute() throws StorageException {
		CommitDescriptor schedulingCommit = Objects.requireNonNull(jobDescriptor.getSchedulingCommit());

		// The vote check below reads votingRecordIndex and
		// externalResultsPartitionLastUpdateIndex, so the indexes must be opened first.
		openIndexes(schedulingCommit);
		// A new vote is needed if it was explicitly requested or if the existing vote did not cover all partitions
		// updated with this commit.
		boolean commitNeedsNewVote = isCommitNeedsNewVote(schedulingCommit);

		LOGGER.debug("Executing voting trigger " + getClass().getSimpleName() + " for commit " + schedulingCommit +
				" and commitNeedsNewVote=" + commitNeedsNewVote);
		new VotingRecorder(votingRecordIndex, repositoryLogIndex, externalResultsPartitionLastUpdateIndex,
				schedulingCommit).record(() -> execute(schedulingCommit, commitNeedsNewVote));
	}

	private boolean isCommitNeedsNewVote(CommitDescriptor schedulingCommit) throws StorageException {
		// A missing or non-"true" job parameter parses as false. A re-vote is then needed only
		// when partitions updated with this commit are not covered by the existing vote.
		return Boolean.parseBoolean(jobDescriptor.getParameter()) || votingRecordIndex
				.existingVoteDidNotVoteOnAllPartitions(schedulingCommit, externalResultsPartitionLastUpdateIndex
						.getPartitionsUpdatedWithCommit(schedulingCommit));
	}

	private VotingRecord.EVotingState execute(CommitDescriptor schedulingCommit, boolean commitNeedsNewVote)
			throws StorageException, VotingException, ExecutionCanceledException {
		if (SchedulingConstants.isOnIgnoredBranch(schedulingCommit) ||
				PreCommitUtils.isPrecommitCommit(schedulingCommit) || !isRelevantCommit(schedulingCommit)) {
			LOGGER.debug("Skipping voting for ignored branch or irrelevant commit " + jobDescriptor
					.getSchedulingCommit());
			// Irrelevant commits are reported by throwing Skipped rather than by returning the
			// SKIPPED state.
			throw new VotingException.Skipped(jobDescriptor.getSchedulingCommit(),
					"Commit is not relevant or on an ignored branch");
		}

		return processCommit(schedulingCommit, commitNeedsNewVote);
	}

	private VotingRecord.EVotingState processCommit(CommitDescriptor schedulingCommit, boolean commitNeedsNewVote)
			throws StorageException, VotingException, ExecutionCanceledException {
		List<Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate>> latestRelevantCommitByRepositoryIdentifier = getLatestRelevantCommitOnBranchByRepositoryIdentifier(
				schedulingCommit);
		// No candidate at all is also reported by throwing Skipped, after an interaction-level
		// info log.
		if (latestRelevantCommitByRepositoryIdentifier.isEmpty()) {
			String message = "No commits found for scheduling commit " + schedulingCommit +
					" which are relevant for voting. Voting will be skipped.";
			LOGGER.info(LoggingUtils.INTERACTION, message);
			throw new VotingException.Skipped(schedulingCommit, message);
		}
		// If every candidate lacks a voting connector, the loop never assigns state and SKIPPED is
		// returned.
		VotingRecord.EVotingState state = VotingRecord.EVotingState.SKIPPED;
		LOGGER.debug(() -> "Candidate commits for voting on " + jobDescriptor.getSchedulingCommit() + ": " +
				latestRelevantCommitByRepositoryIdentifier);
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate> latestCommitAndLogEntry : latestRelevantCommitByRepositoryIdentifier) {
			RepositoryLogEntryAggregate latestLogEntry = latestCommitAndLogEntry.getSecond();
			Optional<ConnectorConfiguration> connector = getVotingConnector(latestLogEntry);
			if (connector.isEmpty()) {
				logMissingConnector(latestCommitAndLogEntry.getFirst());
				continue;
			}
			// The link always points at the scheduling commit, not at the candidate commit.
			MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
					BaseUrlOption.getBaseUrl(serverOptionIndex), getProjectId(), schedulingCommit);
			SchedulingParameters parameters = new SchedulingParameters(schedulingCommit,
					latestCommitAndLogEntry.getFirst(), latestLogEntry, connector.get(), linkProvider);
			// Candidates are tried youngest first. An older commit is only used when every younger
			// one yielded SKIPPED, whether from a missing connector or from shouldVote.
			state = processLatestCommitForRepository(parameters, commitNeedsNewVote);
			// If one of the latest commits actually caused a vote (attempt), we don't need
			// to use the other (older) commits for voting.
			if (state != VotingRecord.EVotingState.SKIPPED) {
				break;
			}
		}
		// This is the state of the last candidate tried, not a combination of all of them.
		LOGGER.debug("Final voting state for commit " + jobDescriptor.getSchedulingCommit() + ": " + state);
		return state;
	}

	/** Logs that the given candidate commit is not used for voting, as no voting connector contains it. */
	protected void logMissingConnector(CommitDescriptor commit) {
		LOGGER.debug(() -> "Not using commit " + commit + " for voting on " + jobDescriptor.getSchedulingCommit() + " as no voting connector was found!");
	}

	/** Returns the connector type to be searched for in the project config. */
	protected abstract ERepositoryConnector getRepositoryConnector();

	/** Gets the voting connector that contains this commit, if any. */
	protected Optional<ConnectorConfiguration> getVotingConnector(
			RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		List<ConnectorConfiguration> relevantVotingConnectors = ConnectorUtils
				.getRepositoryConnectors(metaIndex, getRepositoryConnector());
		// Fails the assertion when the project has no connector of this type at all. Otherwise an
		// empty result just means no connector covers this log entry.
		CCSMAssert.isFalse(relevantVotingConnectors.isEmpty(),
				() -> "Unable to find voting connector of type " + getRepositoryConnector() +
						" in project configuration.");
		// When several connectors match, any one of them may be returned.
		return relevantVotingConnectors.stream()
				.filter(connector -> repositoryLogEntry.containsRepositoryIdentifier(connector.getIdentifier()))
				.findAny();
	}

	private VotingRecord.EVotingState processLatestCommitForRepository(
			SchedulingParameters schedulingParameters, boolean commitNeedsNewVote) throws StorageException,
			VotingException, ExecutionCanceledException {
		// Cancellation is checked before each candidate's index reads and voting work.
		verifyNotCanceled();

		// Reassigned for every candidate and read at the scheduling commit's timestamp. It must be
		// set before initializeForSchedulingParameters and calculateVotingInput, which may use
		// this protected field.
		repositoryPathView = openIndexInProject(RepositoryOriginalPathIndex.class,
				HistoryAccessOption.readTimestamp(schedulingParameters.schedulingCommit.getBranchName(),
						schedulingParameters.schedulingCommit.getTimestamp())).createView(
				schedulingParameters.connector.getIdentifier());

		initializeForSchedulingParameters(schedulingParameters);

		// The voting input is calculated and persisted before shouldVote runs, so it is stored
		// even when no vote is cast.
		VotingInput input = calculateVotingInput(schedulingParameters);
		persistVotingInput(input);

		if (!shouldVote(schedulingParameters, commitNeedsNewVote)) {
			return VotingRecord.EVotingState.SKIPPED;
		}
		return performVoting(schedulingParameters, input);
	}

	/** Allows subclasses to add initialization code in a lifecycle method. */
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters) throws StorageException {
		// Empty by default
	}

	private boolean shouldVote(SchedulingParameters schedulingParameters, boolean commitNeedsNewVote) throws StorageException {
		// Shadow mode is read from global storage and suppresses votes for every project.
		if (ShadowModeOption.isShadowModeEnabled(indexLayer.openGlobalStorageSystem())) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit() + " as shadow mode is active!");
			return false;
		}
		// A re-vote for an already voted commit needs commitNeedsNewVote. Since this looks at the
		// scheduling commit, every remaining candidate is skipped as well.
		if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingParameters.schedulingCommit)
				&& !commitNeedsNewVote) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as we already voted and a re-vote was not requested.");
			return false;
		}
		if (!isAnyIntegrationEnabled(schedulingParameters.connector)) {
			LOGGER.debug(() -> "Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as no integration (findings, test gap, commit alerts) is enabled!\nConnector details: "
					+ JsonUtils.serializeToJSON(schedulingParameters.connector));
			return false;
		}
		if (!isVotingRelevantAnalysisState(schedulingParameters.schedulingCommit)) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as we are not in a voting relevant analysis state");
			return false;
		}
		// getCommitTree returns the tree of this candidate's connector, reusing the cached tree
		// only while the connector stays the same.
		if (isNotLatestCommitOnBranch(schedulingParameters.schedulingCommit, getCommitTree(schedulingParameters.connector))) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as this is not the latest known commit in the commit tree");
			return false;
		}
		if (!areExternalUploadsReady(schedulingParameters.schedulingCommit, schedulingParameters.connector)) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as external uploads are still missing");
			return false;
		}
		if (isCodeCommitForDifferentRepository(schedulingParameters)) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as the code commit is for a different repository");
			return false;
		}
		return true;
	}

	private boolean isCodeCommitForDifferentRepository(SchedulingParameters schedulingParameters) throws StorageException {
		// The source branch comes from the candidate commit, not from the scheduling commit.
		String sourceBranchName = schedulingParameters.latestCommitForConnector.getBranchName();
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex.getLatestCommitForBranch(sourceBranchName)
				.map(CommitDescriptor::new);

		// With no known commit on the source branch, the vote is not blocked.
		if (sourceCommit.isEmpty()) {
			return false;
		}
		RepositoryLogEntryAggregate logEntryOfSource = VotingConnectorUtils.getLogEntryForCommitOrThrow(
				openProjectStorageSystem(), sourceCommit.get());

		// Null commit types count as not being a code commit.
		boolean isCodeCommit = logEntryOfSource.getCommitTypes() != null && logEntryOfSource.getCommitTypes().contains(ECommitType.CODE_COMMIT);

		String repositoryIdOfProjectConnector = schedulingParameters.connector
				.getOptionValue("Repository identifier");
		// True only for a code commit whose log entry lacks the connector's "Repository
		// identifier" value.
		return isCodeCommit && !logEntryOfSource.containsRepositoryIdentifier(repositoryIdOfProjectConnector);
	}

	protected abstract VotingInput calculateVotingInput(SchedulingParameters schedulingParameters) throws VotingException, StorageException;

	protected abstract void persistVotingInput(VotingInput input) throws StorageException,
			VotingException;

	/**
	 * Returns true if the given commit is not the latest known commit of its branch in the given commit tree or false
	 * otherwise.
	 */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// Both orElseThrow calls throw NoSuchElementException when the branch has no revision in
		// the tree or the node has no adjusted timestamp.
		String latestRevision = commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName())
				.orElseThrow();
		ICommitTreeNode node = commitTree.getNodeByRevision(new CommitTreeRevision(latestRevision, schedulingCommit.getBranchName()));
		// The comparison is strict, so an equal timestamp counts as latest. With a latest node at
		// 1000, a scheduling commit at 1000 gives false and one at 900 gives true.
		return node.getAdjustedTimestamp().orElseThrow() > schedulingCommit.getTimestamp();
	}

	/** Returns the commit tree for the given repository. */
	protected final CommitTree getCommitTree(ConnectorConfiguration connector) throws StorageException {
		// Cached per trigger instance; the tree is reloaded when a different connector is passed.
		if (commitTree != null && Objects.equals(commitTreeConnectorIdentifier, connector.getIdentifier())) {
			return commitTree;
		}
		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		commitTree = openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null).loadTree();
		commitTreeConnectorIdentifier = connector.getIdentifier();

		return commitTree;
	}

	/** Opens all required indexes. Subclasses can override this method if needed. */
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());
		// Both partition-update fields open the same index at the scheduling commit's timestamp.
		// This one serves the recorder and the re-vote check, and lastUpdateIndex serves
		// areExternalUploadsReady.
		externalResultsPartitionLastUpdateIndex = openIndexInProject(ExternalResultsPartitionLastUpdateIndex.class,
				historyAccessOption);
		lastUpdateIndex = openIndexInProject(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// The indexes below are opened without a history option, unlike the partition-update
		// indexes.
		analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		votingRecordIndex = openIndexInProject(VotingRecordIndex.class);
	}

	/**
	 * Returns whether this commit is relevant for voting. This can be used to exclude certain commits.
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	/**
	 * Returns whether this commit relevant for the voting connector. This can be used to exclude specific repositories
	 * in a multi repository environment.
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntryAggregate logEntry) throws StorageException;

	private List<Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate>> getLatestRelevantCommitOnBranchByRepositoryIdentifier(
			CommitDescriptor schedulingCommit) throws StorageException {
		// The result holds every relevant commit up to the scheduling commit, not one per
		// repository identifier; processCommit tries them in list order.
		List<Pair<ParentedCommitDescriptor, RepositoryLogEntryAggregate>> latestRelevantCommitOnBranchByRepositoryIdentifier = new ArrayList<>();
		List<ParentedCommitDescriptor> commitsOnBranch = openIndexInProject(
				CommitDescriptorIndex.class).getCommitsForBranch(schedulingCommit.getBranchName());
		List<RepositoryLogEntryAggregate> repositoryLogEntries = repositoryLogIndex.getEntries(commitsOnBranch);

		// Entries are paired by index with commitsOnBranch. Commits without a log entry are
		// dropped, and commits at exactly the scheduling timestamp are kept.
		CollectionUtils.forEachWithException(commitsOnBranch, repositoryLogEntries, (commit, repositoryLogEntry) -> {
			if (repositoryLogEntry != null && commit.getTimestamp() <= schedulingCommit.getTimestamp()
					&& isRelevantLogEntry(repositoryLogEntry)) {
				// we use #add(0, ...) here so that we have the youngest commit first in the list
				latestRelevantCommitOnBranchByRepositoryIdentifier.add(0, Pair.createPair(commit, repositoryLogEntry));
			}
		});

		return latestRelevantCommitOnBranchByRepositoryIdentifier;
	}

	private boolean areExternalUploadsReady(CommitDescriptor schedulingCommit, ConnectorConfiguration connector) throws StorageException {
		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		// Comma-separated with blanks trimmed and dropped, so " a, ,b " yields [a, b] and a null
		// value yields an empty list.
		List<String> partitions = Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(","))
				.map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
		if (partitions.isEmpty()) {
			// If no partitions are configured, there is nothing to wait on
			return true;
		}
		// Computed once per instance and reused for every later candidate and call.
		initializeLatestCodeTimestamp(schedulingCommit);
		if (latestCodeTimestamp.isEmpty()) {
			// If there is no code commit, there is nothing to wait on for external uploads
			return true;
		}
		// The values are read by position, so entry i must belong to partitions.get(i) and both
		// lists must have the same size.
		List<CommitDescriptor> lastUpdate = lastUpdateIndex.getValues(partitions);
		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastUpdate.size(); i++) {
			// A null entry means the partition was never uploaded. An upload older than the latest
			// code commit is still missing, while an equal timestamp counts as ready. With code at
			// 500, an upload at 499 is missing and one at 500 is ready.
			if (lastUpdate.get(i) == null || lastUpdate.get(i).getTimestamp() < latestCodeTimestamp.getAsLong()) {
				missingPartitions.add(partitions.get(i));
			}
		}
		if (!missingPartitions.isEmpty()) {
			LOGGER.info("Still need to wait on following partitions before voting: " + missingPartitions.stream()
					.sorted().collect(Collectors.joining(", ")));
			return false;
		}
		return true;
	}

	private boolean isVotingRelevantAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		// Throws NullPointerException when the branch has no analysis state entry.
		EAnalysisState analysisState = Objects.requireNonNull(analysisStateIndex.getAnalysisState(
				schedulingCommit.getBranchName())).getState();
		LOGGER.debug("Analysis state for commit " + schedulingCommit + " is " + analysisState);
		return VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES.contains(
				analysisState);
	}

	private void initializeLatestCodeTimestamp(CommitDescriptor schedulingCommit) throws StorageException {
		// A null value means not yet computed, and an empty value means no code commit exists.
		if (latestCodeTimestamp != null) {
			return;
		}
		// The newest commit at or before the scheduling commit in the token element layer of the
		// "content" store counts as the latest code change.
		IBranchingLayer tokenElementBranchingLayer = openBranchingLayerInProject("content",
				TokenElementIndex.class);
		BranchCommitInfo newestCodeCommit = tokenElementBranchingLayer.getNewestCommitBeforeOrAt(
				schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		if (newestCodeCommit == null) {
			latestCodeTimestamp = OptionalLong.empty();
		} else {
			latestCodeTimestamp = OptionalLong.of(newestCodeCommit.getTimestamp());
		}
	}

	/** Customizes the voting process in subclasses. */
	protected abstract VotingRecord.EVotingState performVoting(
			SchedulingParameters schedulingParameters, VotingInput input) throws StorageException, VotingException,
			ExecutionCanceledException;

	/**
	 * Logs a human-readable information about commented findings.
	 */
	public static void logCommentedFindingsForCommit(CommitDescriptor sourceCommit, List<TrackedFinding> commentedFindings) {
		// The cast selects the log4j Supplier overload, so the message is only built when INFO is
		// enabled for this logger.
		LOGGER.info(LoggingUtils.INTERACTION,
				(Supplier<String>) () -> "Commenting the following findings for " + sourceCommit + ":\n" +
						commentedFindings.stream().map(TrackedFinding::toStringWithId)
								.collect(Collectors.joining("\n")));
	}

	/** Logs a human-readable summary of all alerts that were commented on. */
	public static void logCommentedAlertsForCommit(CommitDescriptor sourceCommit, CommitAlerts commitAlerts) {
		// As above, the alert list is only joined when the message is actually logged.
		LOGGER.info(LoggingUtils.INTERACTION, (Supplier<String>) () -> "Commenting the following alerts for " +
				sourceCommit + ":\n" + commitAlerts.getCommitAlerts().stream().map(CommitAlert::getMessage)
				.collect(Collectors.joining("\n")));
	}

	/** Determines whether voting should be enabled according to the connector options. */
	private static boolean isAnyIntegrationEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector)
				|| isTestGapIntegrationEnabled(connector)
				|| isCommitAlertsIntegrationEnabled(connector);
	}

	/** Determines whether a badge should be enabled according to the connector options. */
	protected static boolean isAnyBadgeEnabled(ConnectorConfiguration connector) {
		// A test gap badge follows the test gap integration option alone, with no separate badge
		// option.
		return isFindingsBadgeEnabled(connector)
				|| isTestGapIntegrationEnabled(connector);
	}

	/** Determines whether any findings integration should be enabled. */
	public static boolean isFindingsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector);
	}

	/** Determines whether the findings badge should be enabled. */
	protected static boolean isFindingsBadgeEnabled(ConnectorConfiguration connector) {
		// The badge also needs the findings integration itself to be enabled.
		return isFindingsIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Findings Badges", true, connector);
	}

	/** Determines whether voting for any findings should be enabled. */
	protected static boolean isVotingForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) && isOptionEnabled(
				"Enable Voting for Findings", true, connector);
	}

	/** Determines whether detailed line comments for (voting) findings should be enabled. */
	public static boolean isDetailedLineCommentsForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) && isOptionEnabled(
				"Enable Detailed Line Comments for Findings",
				true, connector);
	}

	/**
	 * Determines whether the test gap integration should be enabled.
	 */
	public static boolean isTestGapIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Test Gap integration for merge requests", true, connector);
	}

	/**
	 * Determines whether commit alert comments and voting should be enabled.
	 */
	public static boolean isCommitAlertsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Commit Alerts for merge requests", true, connector);
	}

	/**
	 * Determines whether findings should be aggregated in a single comment.
	 */
	protected static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	/**
	 * Determines whether a yellow finding should be ignored for calculating its vote.
	 */
	protected static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/**
	 * Determines whether a yellow finding should be ignored for commenting.
	 */
	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/**
	 * Determines whether a vote should be part of pull request review
	 */
	protected static boolean isVotingReviewEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable pull request review", false, connector);
	}

	/** The possible placements for the Findings or Test Gap badge in Merge Requests. */
	public enum EFindingsBadgePosition {
		/** Badge is placed before the description. */
		TOP,
		/** Badge is placed after the description. */
		BOTTOM
	}

	/** The position of the Melnevo findings or test gap badge. */
	protected static EFindingsBadgePosition getFindingsBadgePosition(ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue("Findings badge position");
		if (optionValue == null) {
			// Option not set for this connector, use the default position.
			return WebHookBasedGitRepositoryConnectorDescriptorBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}

		// valueOf is case-sensitive and throws IllegalArgumentException for anything but TOP or
		// BOTTOM.
		return EFindingsBadgePosition.valueOf(optionValue);
	}

	/**
	 * Returns the "Vote Include Patterns" and "Vote Exclude Patterns" options as an
	 * {@link IncludeExcludeAntPatternSupport}.
	 */
	protected static IncludeExcludeAntPatternSupport getVoteIncludeExcludePatterns(
			ConnectorConfiguration connector) {

		String includeListString =
				connector.getOptionValue("Vote Include Patterns");
		String excludeListString =
				connector.getOptionValue("Vote Exclude Patterns");

		IncludeExcludeAntPatternSupport includeExcludePatterns = new IncludeExcludeAntPatternSupport();

		if (!StringUtils.isEmpty(includeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString)
					.forEach(includeExcludePatterns::addIncludePattern);
		}

		if (!StringUtils.isEmpty(excludeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeListString)
					.forEach(includeExcludePatterns::addExcludePattern);
		}

		// With no include patterns "**" includes every path, and configured exclude patterns still
		// apply.
		if (includeExcludePatterns.getIncludePatterns().isEmpty()) {
			// Add default, if no include patterns were specified.
			includeExcludePatterns.addIncludePattern("**");
		}

		return includeExcludePatterns;
	}

	private static boolean isOptionEnabled(String optionName, boolean defaultValue,
			ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(optionName);
		// A value other than a case-insensitive "true" yields false, so "yes" or "1" disables the
		// option.
		if (optionValue == null) {
			// If option was not set, return default value.
			return defaultValue;
		}
		return Boolean.parseBoolean(optionValue);
	}

	/** Returns the threshold for the comment limit. */
	public static int getDetailedLineCommentsLimit(ConnectorConfiguration connectorConfiguration) {
		String commentLimit =
				connectorConfiguration.getOptionValue("Detailed Line Comments Limit");
		// Ints.tryParse returns null for non-numeric text, and that becomes an empty Optional.
		// Missing or invalid values mean no limit (Integer.MAX_VALUE), while "-1" parses to -1.
		Optional<Integer> limit = Optional.ofNullable(commentLimit).map(Ints::tryParse);
		return limit.orElse(Integer.MAX_VALUE);
	}

	protected ReviewCommentTriggerParameters createReviewCommentTriggerParameters(CommitDescriptor commit)
			throws StorageException {
		return ReviewCommentTriggerParameters.create(commit, openProjectStorageSystem());
	}

	protected ReviewCommentResolutionReasonParameters createReviewCommentResolutionReasonParameters(CommitDescriptor commit) throws StorageException {
		return ReviewCommentResolutionReasonParameters.create(
				BaseUrlOption.getBaseUrl(serverOptionIndex),
				getProjectId(),
				commit, openProjectStorageSystem(), indexLayer.openGlobalStorageSystem()
		);
	}

	@Override
	public Set<String> getReadStores() {
		// These stores are read in addition to those of the base trigger.
		return CollectionUtils.unionSet(super.getReadStores(), CollectionUtils.asHashSet(
				"repository-log", "external-results-partition-last-update",
				"_meta"));
	}

	@Override
	public Set<String> getWriteStores() {
		// Voting records are the only store written beyond those of the base trigger.
		return CollectionUtils.unionSet(super.getWriteStores(),
				CollectionUtils.asHashSet("voting-records"));
	}

	/** Parameters passed to recipes that vote. */
	@VisibleForTesting
	public static class SchedulingParameters {

		/** The scheduling commit of the recipe execution. */
		public final CommitDescriptor schedulingCommit;

		/** A voting connector that is thought to be the right one for this voting recipe execution. */
		public final ConnectorConfiguration connector;

		/** A link provider for this voting context. */
		public final MelnevoCommitLinkProvider linkProvider;

		/** The latest commit associated with {@link #connector}. */
		public final ParentedCommitDescriptor latestCommitForConnector;

		/** Log entry for {@link #latestCommitForConnector}. */
		public final RepositoryLogEntryAggregate latestLogForConnector;

		/** Creates a new instance. */
		@VisibleForTesting
		public SchedulingParameters(
				CommitDescriptor schedulingCommit,
				ParentedCommitDescriptor latestCommitForConnector,
				RepositoryLogEntryAggregate latestLogForConnector,
				ConnectorConfiguration connector,
				MelnevoCommitLinkProvider linkProvider) {
			this.schedulingCommit = schedulingCommit;
			this.latestCommitForConnector = latestCommitForConnector;
			this.latestLogForConnector = latestLogForConnector;
			this.connector = connector;
			this.linkProvider = linkProvider;
		}

		/** Returns the history access option for the schedulingCommit. */
		public HistoryAccessOption getHistoryAccessOption() {
			return HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}
	}
}
