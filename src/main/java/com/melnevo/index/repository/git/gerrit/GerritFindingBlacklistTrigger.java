package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.util.Optional;

import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Runs when findings are blacklisted or un-blacklisted on the branch of a Gerrit change: uploads the review of the
 * change again, commenting the (un-)blacklisted finding.
 */
@AnalysisStep
public class GerritFindingBlacklistTrigger extends AnalysisStepBase {

	/** The commits. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** The repository log. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** The findings added and removed by each commit. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	/** The blacklisted findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistIndex findingBlacklistIndex;

	/** The findings blacklisted or un-blacklisted with the scheduling commit. */
	@DeltaSource(FindingBlacklistIndex.class)
	private KeyDelta findingBlacklistDelta;

	/** The server options. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** The projects. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectIndex projectIndex;

	/** Whether yellow findings are ignored when voting. */
	@StepParameter(GerritRepositoryConnectorDescriptor.IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER + ".enabled")
	private boolean ignoreYellowFindingsForVotes;

	/** Whether the findings are commented on their lines. */
	@StepParameter(GerritRepositoryConnectorDescriptor.DETAILED_LINE_COMMENTS_ENABLED_PARAMETER + ".enabled")
	private boolean detailedLineComments;

	/** The label voted on. */
	@StepParameter("review.label")
	private String reviewLabel;

	/** The id of the authentication mode of the REST client. */
	@StepParameter("rest-client-authentication.mode")
	private String authenticationMode;

	/** The identifier of the Gerrit account. */
	@StepParameter("auth.account-credentials")
	private String accountIdentifier;

	/** Uploads the review of the scheduling commit's Gerrit change once for each (un-)blacklisted finding. */
	@Override
	public void execute() throws Exception {
		CommitDescriptor commit = getSchedulingCommit();
		if (!GerritRepositoryConnection.isGerritBranch(commit.getBranchName())) {
			return;
		}
		for (String findingId : findingBlacklistDelta.getAllKeysAsStrings()) {
			FindingBlacklistInfo info = findingBlacklistIndex.getValue(findingId);
			BlacklistedFindingWithInfo event = new BlacklistedFindingWithInfo(findingId);
			if (info != null) {
				event = new BlacklistedFindingWithInfo(findingId, info);
			}
			new GerritAnalysisResultUploader(commit, ProjectUtils.resolveProjectAlias(getProjectId(), projectIndex),
					event.serialize(), reviewLabel, ERestClientAuthenticationMode.fromId(authenticationMode),
					commitDescriptorIndex, repositoryLogIndex, findingChurnListIndex, findingBlacklistIndex,
					ignoreYellowFindingsForVotes, detailedLineComments,
					Optional.ofNullable(BaseUrlOption.getBaseUrl(serverOptionIndex)),
					AccountBasedRepositoryConnectorBase.getAccountCredentials(accountIdentifier, serverOptionIndex),
					new SimpleLogger()).execute();
		}
	}
}
