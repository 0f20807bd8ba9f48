/*
 * Sets up a GitHub repository connector that authenticates as a GitHub App installation. init
 * loads the app configuration, splits the configured "owner/repo" name and resolves the
 * installation for the owner, refreshing the stored installation index from GitHub on a miss. It
 * then finds the repository among those the installation can see and stores its clone URL, with
 * the installation token as password under the user name "x-access-token". On project creation
 * only, it then uses that token to check that the requesting user is a collaborator. The remaining
 * overrides name the GitHub-specific update, retrieval, synchronizer and annotation blocks and
 * pass the full repository name to triggers.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;

import java.io.IOException;
import java.util.OptionalLong;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CollaboratorService;

/**
 * Connector descriptor for GitHub repositories for its GitHub App authentication model.
 *
 */
public class GitHubRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	/** Default constructor. */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB);
	}

	@Override
	public String getName() {
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem = context.getGlobalStorageSystem();
		try {
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
					ProjectConfigurationException::new);
			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);

			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			// This reads the repositoryName field, which holds the full "owner/repo" form. The
			// local variable declared below shadows it only inside this try block, so later field
			// uses still see the full name.
			Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(repositoryName,
					ProjectConfigurationException::new);
			String organizationOrUser = parts.getFirst();
			String repositoryName = parts.getSecond();

			long installationId = findInstallationForOrganizationOrUser(organizationOrUser, client,
					globalStorageSystem);

			GithubMachineManClient.InstallationRepository repository = client
					.getInstallationRepositories(installationId)
					.getRepositoryByName(repositoryName).orElseThrow(() -> new ProjectConfigurationException(
							"Repository " + repositoryName + " not found. This either does not exist or the "
									+ "installation is not allowed to access the repository."));

			// password must be assigned before checkUserIsCollaborator runs, because that check
			// authenticates with it.
			url = repository.getCloneUrl();
			username = "x-access-token";
			password = client.getInstallationToken(installationId);
			accountIdentifier = new AccountCredentials("unused-dummy");

			checkUserIsCollaborator(applicationDescription, context);
		} catch (StorageException | ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Checks the stored index first and calls GitHub only on a miss. It then stores every
	 * installation as an account-name/id pair and looks up the owner once more. For example, if
	 * "acme" is not stored but GitHub lists ("acme", 42), this returns 42. If it is still absent,
	 * it throws.
	 */
	private static long findInstallationForOrganizationOrUser(String organizationOrUser, GithubMachineManClient client,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, ProjectConfigurationException, ServiceCallException {
		GitHubInstallationIndex installationIndex = globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class,
				null);
		OptionalLong installationId = installationIndex
				.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		installationIndex.addInstallations(client.getAllInstallations().stream().map(installation -> Pair.createPair(
				installation.getAccountName(), installation.getId())).collect(PairList.toPairList()));

		installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}
		throw new ProjectConfigurationException(
				"No installation found for organization or user " + organizationOrUser + ". Maybe you need to install "
						+ "the GitHub App first.");
	}

	private void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
			ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Any other initialization reason skips the check entirely.
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
			// only check this on creation and not when the repository connector is reinitialized *during* project
			// creation
			return;
		}

		// The collaborator lookup below needs the user name, so creation without one is rejected.
		if (!context.getUsername().isPresent()) {
			throw new ProjectConfigurationException("May not create GitHub connector from a context without username!");
		}

		// The client targets public GitHub or the configured server, and it uses the installation
		// token set in init rather than user credentials.
		GitHubClient client = GitHubClientHelper
				.createGitHubClient(applicationDescription, ProjectConfigurationException::new);
		client.setOAuth2Token(password);

		CollaboratorService collaboratorService = new CollaboratorService(client);
		try {
			// Uses the full "owner/repo" field value, and a user who is not a collaborator blocks
			// project creation.
			if (!collaboratorService
					.isCollaborator(RepositoryId.createFromId(repositoryName), context.getUsername().get())) {
				throw new ProjectConfigurationException("Your user is not a collaborator for repository "
						+ repositoryName + " and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (IOException e) {
			// Network or API errors during the lookup also abort creation, rather than letting it
			// proceed unchecked.
			throw new ProjectConfigurationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitHubContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);

		// The full "owner/repo" value goes under "github-repository.name", the parameter and
		// attribute that GitHubClientHelper.repositoryName is bound to.
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), repositoryName);
	}

	@Override
	protected String getRepositoryNameBlockParameter() {
		return "github-repository.name";
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		// The intermediate raw Class cast lets the class literal be returned as the bounded
		// wildcard type, and the annotation above silences the resulting warnings.
		return (Class<? extends ISolmeRioProcessor>) (Class) GitHubPullRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		// This trigger posts commit statuses for analyzed pull request revisions.
		return GitHubPullRequestAnnotationTrigger.class;
	}
}
