/*
 * During live analysis, walks the added or changed keys of the commit-tree delta, keeps those that
 * name a Gerrit branch and whose commit-tree node is EMPTY, and uploads a Gerrit review for each
 * such commit through a fresh GerritAnalysisResultUploader. The framework fills the index fields
 * and must call setContentIndex before process, because process reads both the delta and the
 * commit-tree index. Account credentials and the project alias are resolved once per run and
 * shared by every upload in that run.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import org.solmerio.engine.index.util.ProjectUtils;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;

/** Triggered on every commit for a Gerrit project, becomes active if commit is empty */
@ASolmeRioProcessor(description = "Triggered on every commit for a Gerrit project, becomes active if commit is empty")
public class GerritEmptyCommitResultUploadTrigger extends SolmeRioProcessorBase {

	/** Matches keys of the form BRANCH:COMMIT. */
	private static final Pattern KEY_PATTERN = Pattern.compile("^(?<branchName>[^:]+):(?<commitHash>[^:]+)$");

	/** The commit-descriptor index */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The current versions of all entries */
	public CommitTreeIndex commitTreeIndex;

	/** The delta generated from {@link #commitTreeIndex} */
	public KeyDelta commitTreeDelta;

	/** The analysis progress index */
	@ASolmeRioFieldParameter(parameter = "analysis-progress", attribute = "r-index", description = "The analysis progress index.")
	public ProjectAnalysisProgressIndex analysisProgressIndex;

	/** The repository-log index */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex repositoryLogIndex;

	/** The finding churn list index */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "r-index", description = "The finding churn list index.")
	public FindingChurnListIndex findingChurnListIndex;

	/** The finding blacklist index */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "r-index", description = "The finding blacklist index.")
	public FindingBlacklistIndex findingBlacklistIndex;

	/** The server option index */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index.")
	public ServerOptionIndex serverOptionIndex;

	/** The project index */
	@ASolmeRioFieldParameter(parameter = "projects", attribute = "r-global", description = "The project index.")
	public ProjectIndex projectIndex;

	/** Whether yellow findings should be ignored */
	@ASolmeRioFieldParameter(parameter = GerritRepositoryConnectorDescriptor.IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER, attribute = "enabled", description = "Whether yellow findings should be ignored when voting")
	public boolean isIgnoreYellowFindingsEnabled;

	/** Whether detailed line comments are enabled */
	@ASolmeRioFieldParameter(parameter = "detailed-line-comments", attribute = "enabled", description = "Whether detailed line comments are enabled")
	public boolean isDetailedLineCommentsEnabled;

	/** The review label */
	@ASolmeRioFieldParameter(parameter = "review", attribute = "label", description = "The review label")
	public String reviewLabel;

	/** The name of the REST client authentication mode */
	@ASolmeRioFieldParameter(parameter = "rest-client-authentication", attribute = "mode", description = "The name of the REST client authentication mode")
	public String restClientAuthenticationModeName;

	/** The account identifier */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials", description = "Account authentification")
	public String accountIdentifier;

	/** The name of the project */
	@ASolmeRioFieldParameter(parameter = "projectname", attribute = "autowired", description = "The name of the project")
	public String projectName;

	/** Sets the content index and delta. */
	@ASolmeRioParameter(name = "commit-tree", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") CommitTreeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// Index and delta are stored together because process looks up nodes in this index for the
		// keys listed in this delta.
		commitTreeIndex = index;
		commitTreeDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		// Outside the live-analysis state nothing is uploaded and the delta is not read at all.
		if (analysisProgressIndex.getAnalysisState() != EAnalysisState.LIVE_ANALYSIS) {
			return null;
		}

		List<String> addedOrChangedKeysAsStrings = commitTreeDelta.getAddedOrChangedKeysAsStrings();
		// Credentials are resolved before the loop, so a lookup failure aborts the whole run with
		// a SolmeRioException, even when no key would have qualified.
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		// The alias is resolved once and passed to every uploader, which uses it when building
		// links to the delta perspective and finding details.
		String projectAlias = ProjectUtils.resolveProjectAlias(projectName, projectIndex);
		for (String key : addedOrChangedKeysAsStrings) {
			// The pattern needs exactly one colon with non-empty text on both sides: "main:abc1"
			// yields branch "main" and hash "abc1", while "a:b:c" or "main:" does not match.
			Matcher matcher = KEY_PATTERN.matcher(key);
			if (!matcher.matches()) {
				// Keys in any other form are skipped rather than treated as errors.
				continue;
			}

			String branchName = matcher.group("branchName");
			String commitHash = matcher.group("commitHash");

			// Only Gerrit change branches get reviews; the uploader repeats this check and strips
			// the branch prefix to get the change ID.
			if (!GerritRepositoryConnection.isGerritBranch(branchName)) {
				continue;
			}

			// The node is addressed by both hash and branch, so the same commit on two branches is
			// looked up separately.
			CommitTreeNode node = commitTreeIndex
					.getNode(new CommitTreeRevision(commitHash, branchName));
			// Only commits whose node is in the EMPTY state are handled here; all other states are
			// skipped.
			if (node.getState() != ECommitTreeNodeState.EMPTY) {
				continue;
			}
			// The adjusted commit descriptor becomes the uploader's scheduling commit. The empty
			// blacklisted-finding argument sends the uploader down its plain-review path, with no
			// blacklisting event. The authentication mode is parsed from its configured name on
			// each iteration. A missing base URL becomes an empty Optional, so the review text
			// carries a hint to configure the URL instead of links.
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
					node.getAdjustedCommitDescriptor(), projectAlias,
					"", reviewLabel, ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName),
					commitDescriptorIndex, repositoryLogIndex, findingChurnListIndex, findingBlacklistIndex,
					isIgnoreYellowFindingsEnabled, isDetailedLineCommentsEnabled,
					Optional.ofNullable(BaseUrlOption.getBaseUrl(serverOptionIndex)), accountCredentials, getLogger());
			// execute logs a malformed server URL or a SolmeRioException from the upload instead
			// of throwing it, so such a failure does not stop the remaining keys.
			gerritAnalysisResultUploader.execute();
		}
		// The processor yields no result; its work is the uploads made as a side effect.
		return null;
	}

	/** Returns the username and password stored in symbolic aliases */
	private AccountCredentialsOption getAccountCredentials() throws SolmeRioException {
		try {
			// The identifier is resolved against the server options to obtain the stored URL,
			// username and password.
			return AccountBasedRepositoryConnectorBase.getAccountCredentials(accountIdentifier, serverOptionIndex);
		} catch (RepositoryException e) {
			// The RepositoryException is rewrapped with its message and cause kept, so process can
			// declare only SolmeRioException.
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

}
