package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.utils.LinkCreationUtils;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** The {@link GerritAnalysisResultUploader} retrieves analysis results for Melnevo commits mapped to Gerrit changes
 * and uploads the results for each changeset as a review. */
public class GerritAnalysisResultUploader {

	/** The maximal length of a commit message that will be added to the review comment. */
	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;

	/** The maximum number of seconds to wait between sending the request and receiving the answer when uploading
	 * reviews to Gerrit. */
	private static final int UPLOAD_TIMEOUT_SECONDS = 360;

	/** The commit-descriptor index */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** The repository-log index */
	private final RepositoryLogIndex repositoryLogIndex;

	/** The finding churn list index */
	private final FindingChurnListIndex findingChurnListIndex;

	/** The finding blacklist index */
	private final FindingBlacklistIndex findingBlacklistIndex;

	/** The base URL of the Melnevo server */
	private final Optional<String> melnevoBaseUrl;

	/** Whether yellow findings should be ignored */
	private final boolean isIgnoreYellowFindingsEnabled;

	/** Whether detailed line comments are enabled. */
	private final boolean isDetailedLineCommentsEnabled;

	/** The GIT commit description */
	private final CommitDescriptor schedulingCommit;

	/** The logger */
	private final ILogger logger;

	/** The accounts credentials */
	private final AccountCredentialsOption accountCredentials;

	/** The project sub-name of this upload context */
	private final String projectAlias;

	/** Finding ID that occurring when a finding is blacklisted/un-blacklisted */
	private final String blacklistedFindingWithInfoString;

	/** The review label */
	public final String reviewLabel;

	/** The REST Client authentication mode */
	public final ERestClientAuthenticationMode restClientAuthenticationMode;
	/**
	 * Null until execute() creates it. uploadAnalysisResult and filterFindings use it, so they may
	 * only run after execute() has created it.
	 */
	private GerritRestClient gerritRestClient;

	/**
	 * An empty blacklistedFindingId selects the regular review. A non-empty one selects a review
	 * that reports a blacklisting event for that finding. The constructor only stores its
	 * arguments and opens no connection.
	 */
	public GerritAnalysisResultUploader(CommitDescriptor schedulingCommit, String projectAlias,
			String blacklistedFindingId, String reviewLabel, ERestClientAuthenticationMode restClientAuthentication,
			CommitDescriptorIndex commitDescriptorIndex, RepositoryLogIndex repositoryLogIndex,
			FindingChurnListIndex findingChurnListIndex, FindingBlacklistIndex findingBlacklistIndex,
			boolean isIgnoreYellowFindingsEnabled, boolean isDetailedLineCommentsEnabled,
			Optional<String> melnevoBaseUrl, AccountCredentialsOption accountCredentials, ILogger logger) {
		this.schedulingCommit = schedulingCommit;
		this.projectAlias = projectAlias;
		blacklistedFindingWithInfoString = blacklistedFindingId;
		this.reviewLabel = reviewLabel;
		restClientAuthenticationMode = restClientAuthentication;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.findingChurnListIndex = findingChurnListIndex;
		this.findingBlacklistIndex = findingBlacklistIndex;
		this.isIgnoreYellowFindingsEnabled = isIgnoreYellowFindingsEnabled;
		this.isDetailedLineCommentsEnabled = isDetailedLineCommentsEnabled;
		this.melnevoBaseUrl = melnevoBaseUrl;
		this.accountCredentials = accountCredentials;
		this.logger = logger;
	}

	/** Generates and uploads the review */
	public void execute() {
		try {
			// The client is built before the branch check, so a malformed Gerrit URL is logged and
			// ends the upload even for non-Gerrit branches.
			gerritRestClient = new GerritRestClient(accountCredentials.url, accountCredentials.username,
					accountCredentials.password, Collections.emptyList(), UPLOAD_TIMEOUT_SECONDS, restClientAuthenticationMode);
		} catch (URISyntaxException e) {
			logger.error("Problem uploading review to Gerrit", e);
			return;
		}
		String branchName = schedulingCommit.getBranchName();
		if (!GerritRepositoryConnection.isGerritBranch(branchName)) {
			return;
		}
		// Keeps everything after the seven characters of "gerrit-". For example, "gerrit-1234"
		// yields the change id "1234".
		String changeId = branchName.substring("gerrit-".length());
		uploadAnalysisResult(changeId);
	}

	/** Returns the related and most recent revision for the commit associated with this
	 * {@link GerritAnalysisResultUploader}. This is usually the
	 * {@link RepositoryLogEntry#getRevision()} for the {@link #schedulingCommit}. However, if a commit was not analyzed,
	 * we might only be able to find the revision in a predecessor of the given commit. */
	private String getCommitRevision() throws StorageException {
		// The scheduling commit's own log entry is preferred. The branch walk below runs only when
		// that entry is missing or has no revision.
		RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(schedulingCommit);
		String commitRevision = logEntry == null ? null : logEntry.getRevision();
		if (commitRevision != null) {
			return commitRevision;
		}
		List<ParentedCommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		// Walks from the end of the list so the newest commit with a revision wins. The list is
		// treated as oldest first, just as createReviewInput does.
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			ParentedCommitDescriptor commit = commitsOnReviewedBranch.get(i);
			RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			commitRevision = repositoryLogEntry == null ? null : repositoryLogEntry.getRevision();
			if (commitRevision != null) {
				return commitRevision;
			}
		}
		// No commit on the branch has a revision. The null return is reached only if the assertion
		// does not abort.
		CCSMAssert.fail("No commit revision found");
		return null;
	}

	/** Connects to Gerrit to upload the review. */
	private void uploadAnalysisResult(String changeId) {
		try {
			// The revision is looked up before the review input is built. Any SolmeRioException from
			// either step or from the upload is only logged, so the caller never sees it.
			gerritRestClient.uploadReview(changeId, getCommitRevision(), createReviewInput(changeId));
		} catch (SolmeRioException e) {
			logger.error("Problem uploading review to Gerrit", e);
		}
	}

	private static CommentInput createBlacklistingComment(TrackedFinding finding,
			Optional<FindingBlacklistInfo> findingBlacklistInfo, String blackListingEvent) {
		// Produces one comment at the finding's location. Its text is the event name followed by
		// the optional blacklist details.
		return new CommentInput(finding.getLocation().getUniformPath(),
				blackListingEvent + formatBlacklistInfo(findingBlacklistInfo),
				CommentInput.createCommentRange(finding), false);
	}

	/** Formats the blacklist information. */
	private static String formatBlacklistInfo(Optional<FindingBlacklistInfo> findingBlacklistInfo) {
		// For example, this gives " by <user>, rationale: "<text>"". Without info it is empty, so
		// the event name stands alone.
		return findingBlacklistInfo.map(info -> " by " + info.getUser() + ", rationale: \"" + info.getRationale() + "\"")
				.orElse("");
	}

	/** Creates the review input */
	private ReviewInput createReviewInput(String changeId) throws SolmeRioException {
		List<ParentedCommitDescriptor> commitsForBranch = getCommitsOnReviewedBranch();
		// With no analyzed commits there is nothing to judge, so the change still gets a +1 vote
		// instead of no review.
		if (commitsForBranch.isEmpty()) {
			// if we have no information, we always allow the changeset
			logger.warn("No analyzed commits found on branch " + schedulingCommit.getBranchName()
					+ ". Falling back to default +1 vote.");
			return new ReviewInput(reviewLabel, EGerritReviewVote.RECOMMEND, Collections.emptyList(),
					"Melnevo Review. No analyzed commits were found for this changeset.");
		}

		ParentedCommitDescriptor firstCommit = commitsForBranch.get(0);
		// A first commit without a parent gets a copy with an earlier timestamp. This keeps that
		// commit's own changes inside the delta range.
		CommitDescriptor firstParentCommit = Optional.ofNullable(firstCommit.getFirstParentCommit())
				.orElse(firstCommit.cloneWithDecrementedTimestamp());
		ParentedCommitDescriptor lastCommit = CollectionUtils.getLast(commitsForBranch);
		// The review message quotes the last commit on the branch, not the scheduling commit.
		RepositoryLogEntry logEntryForLastCommit = repositoryLogIndex.getEntry(lastCommit);

		Set<String> blacklistedIds = getBlacklistedIds();
		// Covers every commit on the branch, so findings added and later removed within the change
		// do not count.
		Set<TrackedFinding> findingsAddedOnBranch = getFindingsAddedInCommits(commitsForBranch);
		Collection<TrackedFinding> findingsRelevantForEvaluation = filterFindings(findingsAddedOnBranch,
				blacklistedIds, changeId);
		String linkToDeltaPerspective = buildLinkToDeltaPerspective(firstParentCommit, lastCommit, melnevoBaseUrl,
				projectAlias);

		// The empty-commit trigger always passes "", so it always takes this path.
		if (StringUtils.isEmpty(blacklistedFindingWithInfoString)) {
			return new ReviewInput(reviewLabel, evaluateFindings(findingsRelevantForEvaluation),
					createComments(lastCommit, melnevoBaseUrl, projectAlias, findingsRelevantForEvaluation),
					formatGerritMessage(logEntryForLastCommit.getMessage(), Optional.empty(), linkToDeltaPerspective));
		}

		BlacklistedFindingWithInfo blacklistedFindingWithInfo = BlacklistedFindingWithInfo.fromString(
				blacklistedFindingWithInfoString);
		String blackListingEvent = "Finding blacklisted";
		String blacklistedFindingId = blacklistedFindingWithInfo.getFindingId();
		// A finding id that is not currently blacklisted means the event was an un-blacklisting.
		if (!blacklistedIds.contains(blacklistedFindingId)) {
			blackListingEvent = "Finding un-blacklisted";
		}

		// Searches the unfiltered findings, because blacklisted ones are already removed from the
		// relevant set. A miss is reported as an exception and ends up logged by
		// uploadAnalysisResult.
		Optional<TrackedFinding> blackListedFinding = findingsAddedOnBranch.stream()
				.filter(finding -> finding.getId().equals(blacklistedFindingId)).findAny();
		if (!blackListedFinding.isPresent()) {
			throw new SolmeRioException("Could not retrieve finding " + blacklistedFindingId);
		}
		Optional<FindingBlacklistInfo> blacklistInfo = blacklistedFindingWithInfo.getBlacklistInfo();

		// The vote still comes from all relevant findings. The only comment is the blacklisting
		// one, whether or not detailed line comments are enabled.
		return new ReviewInput(reviewLabel, evaluateFindings(findingsRelevantForEvaluation),
				Collections.singleton(createBlacklistingComment(blackListedFinding.get(), blacklistInfo, blackListingEvent)),
				formatGerritMessage(logEntryForLastCommit.getMessage(),
						Optional.of(" (" + blackListingEvent + formatBlacklistInfo(blacklistInfo) + ")"), linkToDeltaPerspective));
	}

	/** Filters the findings and returns only those that should be reviewed in Gerrit. */
	private Collection<TrackedFinding> filterFindings(Collection<TrackedFinding> findingsAddedOnBranch,
			Collection<String> blacklistedIds, String changeId) throws SolmeRioException {

		// filter for red findings if yellow findings ignored
		Collection<TrackedFinding> relevantFindings = findingsAddedOnBranch;
		// With the option on, only RED findings remain, so only RED findings can cause a negative
		// vote.
		if (isIgnoreYellowFindingsEnabled) {
			relevantFindings = CollectionUtils.filter(findingsAddedOnBranch,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}

		// filter findings by changed files if clone detection is used
		if (CollectionUtils.anyMatch(relevantFindings, finding -> !finding.getSiblingLocations().isEmpty())) {
			// Gerrit is queried only when some finding has sibling locations. Once queried, every
			// relevant finding is kept only if its file is modified in the change.
			Set<String> modifiedFiles = gerritRestClient.getAllModifiedFiles(changeId);
			relevantFindings = CollectionUtils.filter(relevantFindings,
					finding -> modifiedFiles.contains(finding.getLocation().getUniformPath()));
		}

		// filter out all findings that have been blacklisted
		return CollectionUtils.filter(relevantFindings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	/** Creates the comments. */
	private Collection<CommentInput> createComments(ParentedCommitDescriptor lastCommit,
			Optional<String> melnevoBaseUrl, String projectAlias, Collection<TrackedFinding> relevantFindings) {
		// The vote and message are unaffected; only the per-finding comments are dropped.
		if (!isDetailedLineCommentsEnabled) {
			return Collections.emptyList();
		}
		return CollectionUtils.map(relevantFindings,
				finding -> new CommentInput(finding, buildLinkToFindingsDetail(melnevoBaseUrl, projectAlias, finding.getId(),
						lastCommit), lastCommit));
	}

	/** Formats the final Gerrit message. */
	private static String formatGerritMessage(String commitMessage, Optional<String> updateReason,
			String linkToDeltaPerspective) {
		// Keeps the title line. For example, "Fix parser\n\nDetails" becomes "Fix parser". The
		// title is then cut to 100 characters with a "..." marker.
		String commitTitle = commitMessage.replaceAll("(?s)\\n\\n.*", "").trim();
		commitTitle = StringUtils.truncate(commitTitle, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT, "...");
		return "Melnevo Review for Commit: \"" + commitTitle + "\"" + updateReason.orElse("") + "\n\n"
				+ linkToDeltaPerspective;
	}

	/** Returns all commits that are on the branch the scheduling commit belongs to. */
	private List<ParentedCommitDescriptor> getCommitsOnReviewedBranch()
			throws StorageException {
		String branchName = schedulingCommit.getBranchName();
		return commitDescriptorIndex.getCommitsForBranch(branchName);
	}

	/** Evaluates the findings and selects an appropriate vote for the review. */
	private static EGerritReviewVote evaluateFindings(Collection<TrackedFinding> relevantFindings) {
		// Never votes below DISLIKE, so remaining findings only discourage the change and never
		// block it.
		if (relevantFindings.isEmpty()) {
			return EGerritReviewVote.RECOMMEND;
		}
		return EGerritReviewVote.DISLIKE;
	}

	/** Retrieves the added findings for the given commits list. */
	private Set<TrackedFinding> getFindingsAddedInCommits(List<ParentedCommitDescriptor> commitsForBranch)
			throws StorageException {
		List<FindingChurnList> findingChurns = findingChurnListIndex.getEntries(commitsForBranch);
		// A null result from the index counts as no findings, which leads to a +1 vote.
		if (findingChurns == null) {
			return Collections.emptySet();
		}
		return aggregateFindings(findingChurns);
	}

	/** Builds a link to the delta perspective for the diff of the given commit range. */
	private static String buildLinkToDeltaPerspective(CommitDescriptor firstCommit, ParentedCommitDescriptor lastCommit,
			Optional<String> melnevoBaseUrl, String projectAlias) {
		// A missing base URL still yields an uploaded review, with a hint in place of the link.
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the findings here.";
		}
		return LinkCreationUtils.createDeltaPerspectiveLink(melnevoBaseUrl.get(), firstCommit, lastCommit, projectAlias);
	}

	/** Builds a link to the detail view of the given finding at the given commit. */
	private static String buildLinkToFindingsDetail(Optional<String> melnevoBaseUrl, String projectAlias,
			String findingsId, ParentedCommitDescriptor commit) {
		// As in the delta link, a hint replaces the link when no base URL is configured.
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the finding here.";
		}
		return LinkCreationUtils.createFindingsDetailLink(melnevoBaseUrl.get(), projectAlias, findingsId, commit);
	}

	/** Aggregates all added findings for the given non null entries in the given list of finding churn lists. */
	private static Set<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns) {
		Set<TrackedFinding> findingsAddedOnBranch = new HashSet<>();

		// Null entries in the churn list are skipped.
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			findingsAddedOnBranch.addAll(findingChurn.getAddedFindings());
			// Removals are applied after additions in list order. So a finding added in one commit
			// and removed in a later one drops out, while one removed and re-added later stays.
			findingsAddedOnBranch.removeAll(findingChurn.getRemovedFindings());
		}
		return findingsAddedOnBranch;
	}

	/** Returns the IDs of all blacklisted findings. */
	private Set<String> getBlacklistedIds() {
		try {
			// A read failure yields an empty set. All findings then count for the vote, and a
			// blacklisting event is reported as "Finding un-blacklisted".
			return new HashSet<>(findingBlacklistIndex.getAllEntries().extractFirstList());
		} catch (StorageException e) {
			logger.error("Could not retrieve blacklisted findings", e);
			return Collections.emptySet();
		}
	}
}
