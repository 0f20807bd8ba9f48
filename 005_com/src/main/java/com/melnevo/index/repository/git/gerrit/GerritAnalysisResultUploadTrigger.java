/*
 * Runs after a revision analysis and, under several conditions, hands the analysis result to
 * GerritAnalysisResultUploader for upload to Gerrit. execute first drops commits on ignored or
 * non-Gerrit branches. It then walks the branch's commits backwards to the newest one whose
 * repository identifier matches a project connector named "Gerrit". Next it reads that connector's
 * options by their display names, with fixed defaults, and loads the account credentials from the
 * global server options. Project indexes are opened afresh on each openIndexInProject call rather
 * than shared.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import org.solmerio.engine.index.util.ProjectUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * SolmeRio block for uploading analysis results to Gerrit.
 */
public class GerritAnalysisResultUploadTrigger extends PostRevisionAnalysisTriggerBase {

	/**
	 * Executes this trigger. If the current commit's branch is a Gerrit branch and a corresponding Gerrit
	 * {@link ConnectorConfiguration} can be found, this uploads the analysis result to Gerrit.
	 */
	public void execute() throws StorageException {
		MetaIndex projectMetaIndex = openIndexInProject(MetaIndex.class);
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// Returning before any other index is opened keeps ignored branches from costing further
		// storage access.
		if (SchedulingConstants.isOnIgnoredBranch(schedulingCommit)) {
			return;
		}
		String branchName = schedulingCommit.getBranchName();
		// Only branch names that GerritRepositoryConnection recognises continue, so commits on
		// ordinary branches never reach the upload.
		if (!GerritRepositoryConnection.isGerritBranch(branchName)) {
			return;
		}
		RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		// The scheduling commit itself may lack a Gerrit connector, so the search covers every
		// commit on the same branch and may settle on an earlier one.
		Optional<CommitDescriptor> latestCommitOnBranch = getLatestViableCommitOnBranch(schedulingCommit.getBranchName(), projectMetaIndex, repositoryLogIndex);
		if (!latestCommitOnBranch.isPresent()) {
			getLogger().error("Could not find gerrit connector for commit (or any of its parents): " + schedulingCommit);
			return;
		}
		CommitDescriptor analysisCommit = latestCommitOnBranch.get();
		RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(analysisCommit);
		// get() relies on this commit having already qualified: getLatestViableCommitOnBranch
		// chose it only because this same lookup found a connector.
		ConnectorConfiguration gerritConnector = getGerritConnector(projectMetaIndex, repositoryLogEntry.getRepositoryIdentifier()).get();
		// "Enable Voting" defaults to false, so a connector without that option uploads nothing.
		if (!isVotingEnabled(gerritConnector)) {
			return;
		}

		// An empty result here means no credentials are stored under the connector's "Account" id.
		// That case is logged and the upload is skipped.
		Optional<AccountCredentialsOption> accountCredentialsOptional = getGerritAccountCredentials(gerritConnector);
		if (!accountCredentialsOptional.isPresent()) {
			getLogger().error("Gerrit account credentials not found");
			return;
		}

		// Only SolmeRioException is logged and swallowed; a StorageException still propagates to the
		// caller.
		try {
			AccountCredentialsOption accountCredentials = accountCredentialsOptional.get();

			// The uploader gets analysisCommit, which may be older than the scheduling commit. It
			// also gets three connector flags with defaults: ignore yellow false, detailed line
			// comments true, and review label "Code-Review".
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(analysisCommit,
					getProjectAlias(), jobDescriptor.getParameter(),
					getReviewLabel(gerritConnector),
					getRestClientAuthenticationMode(gerritConnector),
					openIndexInProject(CommitDescriptorIndex.class),
					repositoryLogIndex,
					openIndexInProject(FindingChurnListIndex.class),
					openIndexInProject(FindingBlacklistIndex.class),
					isIgnoreYellowFindingsEnabled(gerritConnector),
					isDetailedLineCommentsEnabled(gerritConnector),
					getMelnevoBaseUrl(),
					accountCredentials,
					getLogger());
			gerritAnalysisResultUploader.execute();
		} catch (SolmeRioException e) {
			getLogger().error("Problem uploading review to Gerrit", e);
		}
	}

	private Optional<CommitDescriptor> getLatestViableCommitOnBranch(String branchName, MetaIndex projectMetaIndex,
			RepositoryLogIndex repositoryLogIndex) throws StorageException {

		// An empty list gives Optional.empty, and execute then logs an error.
		List<ParentedCommitDescriptor> commitsForBranch = openIndexInProject(CommitDescriptorIndex.class).getCommitsForBranch(branchName);

		// look for the latest commit on the branch that was analyzed and has a configured gerrit connector to report to
		for (int i = commitsForBranch.size() - 1; i >= 0; i--) {
			// Going from the last index downwards, the first match returned is the one latest in
			// list order. For commits [a, b, c], if c has no log entry and b has a Gerrit
			// connector, b is returned.
			ParentedCommitDescriptor commit = commitsForBranch.get(i);
			RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			// Commits without a repository log entry are skipped, since there is no repository
			// identifier to match against a connector.
			if (repositoryLogEntry != null &&
					getGerritConnector(projectMetaIndex, repositoryLogEntry.getRepositoryIdentifier()).isPresent()) {
				return Optional.of(commit);
			}
		}

		return Optional.empty();
	}

	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass) throws StorageException {
		// A new storage system wrapper is built per call. execute therefore opens
		// CommitDescriptorIndex twice: once in the branch search and once for the uploader.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));
		return projectStorageSystem.openProjectIndex(indexClass, null);
	}

	private Optional<String> getMelnevoBaseUrl() throws StorageException {
		// An unset base URL option becomes Optional.empty instead of null.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		return Optional.ofNullable(BaseUrlOption.getBaseUrl(globalPartition));
	}

	protected String getProjectAlias() throws StorageException {
		String projectName = jobDescriptor.getProjectName();
		// The alias is resolved against the global partition, not the project's own storage.
		return ProjectUtils.resolveProjectAlias(projectName, IndexUtils.getGlobalPartition(rootStorageSystemProvider));
	}

	private Optional<AccountCredentialsOption> getGerritAccountCredentials(ConnectorConfiguration gerritConnector) throws StorageException {
		String accountId = gerritConnector.getOptionValue("Account");
		ServerOptionIndex serverOptionIndex = IndexUtils.openServerOptionIndex(
				IndexUtils.getGlobalPartition(rootStorageSystemProvider));
		// ofNullable turns a missing "account.credentials" entry into an empty Optional, which
		// execute checks before use.
		return Optional.ofNullable(ServerOptionRegistry.getInstance().getOption("server",
				"account.credentials",
				accountId, AccountCredentialsOption.class,
				serverOptionIndex));
	}

	private static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
		// The raw "Authentication Mode" option string is passed to fromId without a default.
		return ERestClientAuthenticationMode.fromId(gerritConnector.getOptionValue("Authentication Mode"));
	}

	private static boolean isVotingEnabled(ConnectorConfiguration gerritConnector) {
		return isOptionEnabled("Enable Voting", false, gerritConnector);
	}

	private static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration gerritConnector) {
		return isOptionEnabled("Enable Detailed Line Comments", true, gerritConnector);
	}

	private static boolean isIgnoreYellowFindingsEnabled(ConnectorConfiguration gerritConnector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, gerritConnector);
	}

	/**
	 * A missing option yields defaultValue. Otherwise Boolean.valueOf gives true only for "true"
	 * in any letter case, so "yes" or "1" count as false.
	 */
	private static boolean isOptionEnabled(String optionName, boolean defaultValue, ConnectorConfiguration gerritConnector) {
		String optionValue = gerritConnector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		return Boolean.valueOf(optionValue);
	}

	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue("Review Label");
		// "Code-Review" is used when the connector sets no "Review Label".
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	/**
	 * Get a configured Gerrit {@link ConnectorConfiguration} based on its repository identifier.
	 */
	public static Optional<ConnectorConfiguration> getGerritConnector(MetaIndex projectMetaIndex, String repositoryIdentifier) throws StorageException {
		List<ConnectorConfiguration> gerritConnectors = getAllGerritConnectors(projectMetaIndex);

		// Identifiers are compared with equals, so a null repositoryIdentifier matches nothing. If
		// several Gerrit connectors share an identifier, findAny may return any one of them.
		return gerritConnectors.stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier))
				.findAny();
	}

	/**
	 * Get a list of all configured Gerrit {@link ConnectorConfiguration}s in the current project.
	 */
	public static List<ConnectorConfiguration> getAllGerritConnectors(MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Connectors are selected by the exact name "Gerrit".
		return config.getConnectorsByName("Gerrit");
	}

}
