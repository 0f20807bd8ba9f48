/*
 * Resolves a Bitbucket Cloud connector's "workspace/repository" name into UUID form, then derives
 * the clone URL, token credentials and commit link templates from the matching app installation.
 * The name is resolved in two steps. getAllRepositories lists the repositories of each stored
 * installation, and getWorkspaceToRepositoriesMap groups them by workspace.
 * getRepositoryUUIDFullName then matches each half of the name against a slug or a UUID. validate
 * and configureProject rewrite the name before delegating to the base class, and init rewrites it
 * after super.init. The remaining overrides hand the Bitbucket Cloud step classes to the base
 * descriptor.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

public class BitbucketCloudRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET);
	}

	public String getName() {
		return ERepositoryConnector.BITBUCKET.getReadableName();
	}

	@Override
	protected int getLineCommentsLimitDefault() {
		return 1000;
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		try {
			// The rewrite runs before the split, so parts.getFirst() is the workspace UUID. The
			// installation lookup and the commit link template below therefore both use the UUID,
			// not the slug.
			rewriteRepositoryName();
			Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(
					repositoryName, ProjectConfigurationException::new);
			String teamOrUser = parts.getFirst();
			// Throws ProjectConfigurationException when no installation is stored for this
			// workspace, which stops init before any API call is made.
			BitbucketInstallation appInstallation = findInstallationForOrganizationOrUser(teamOrUser,
					globalStorageSystem);
			BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex);
			BitbucketCloudRepository repository = client.getInstallationRepository(repositoryName);

			url = BitbucketUtils.getCloneUrlFromResponse(repository);
			username = BitbucketCloudClient.GIT_USERNAME;
			// The fixed Git username and the installation token together form the token-based Git
			// credentials for the clone URL above.
			password = client.getInstallationToken();
			accountIdentifier = new AccountCredentials(
					BitbucketCloudUtils.serializeAccountIdentifier(url, appInstallation));

			commitLinkTemplate = "https://bitbucket.org/" + parts.getFirst() + "/" + repository.getUuid()
					+ "/commits/{commitId}";
			commitInMergeRequestLinkTemplate = commitLinkTemplate;
		} catch (StorageException | ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		try {
			// The rewrite happens before super.validate, so base validation sees the UUID form,
			// and a name that cannot be resolved fails as a ConnectorValidationException.
			rewriteRepositoryName();
		} catch (ServiceCallException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
		super.validate();
	}

	private void rewriteRepositoryName() throws ServiceCallException, ProjectConfigurationException {
		// Each call lists the repositories of all installations through the API, so every validate
		// or init pays for a full listing.
		Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap = getWorkspaceToRepositoriesMap(
				getAllRepositories(globalStorageSystem));
		LOGGER.debug("Full name before rewriting to UUIDs: " + repositoryName);
		repositoryName = getRepositoryUUIDFullName(repositoryName, workspaceToRepositoriesMap);

		LOGGER.debug("Full name after rewriting to UUIDs: " + repositoryName);
		// Writing the result back to the "Repository name" option keeps the stored configuration
		// in UUID form. Resolution also accepts UUIDs, so rewriting an already rewritten name
		// returns it unchanged.
		getOptionByName("Repository name").setValue(repositoryName);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Connectors are picked by comparing their type string with the readable name, the same
		// value getName returns.
		List<ConnectorConfiguration> bitbucketCloudConnectors = CollectionUtils.filter(
				proxy.getNewProjectConfiguration().getConnectors(),
				connector -> connector.getType().equals(ERepositoryConnector.BITBUCKET.getReadableName()));

		try {
			// The names must be rewritten before super.configureProject, so the base class only
			// ever sees UUID names.
			rewriteRepositoryNames(bitbucketCloudConnectors);
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
		super.configureProject(proxy);
	}

	private void rewriteRepositoryNames(List<ConnectorConfiguration> bitbucketCloudConnectors)
			throws ServiceCallException, ProjectConfigurationException {
		// The lookup map is built once and reused for all connectors. A connector without a name
		// throws mid-loop, so connectors earlier in the list stay rewritten.
		Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap = getWorkspaceToRepositoriesMap(
				getAllRepositories(globalStorageSystem));
		for (ConnectorConfiguration bitbucketCloudConnector : bitbucketCloudConnectors) {
			String fullName = bitbucketCloudConnector.getOptionValue("Repository name");
			if (fullName == null) {
				throw new ProjectConfigurationException("Repository name missing");
			}
			bitbucketCloudConnector.setOptionValue("Repository name",
					getRepositoryUUIDFullName(fullName, workspaceToRepositoriesMap));
		}
	}

	/**
	 * Rewrites the full name of a repository to UUIDs. The workspace part and the
	 * repository part may each be given either as slug or as UUID.
	 *
	 * @param fullName                   - repository name
	 * @param workspaceToRepositoriesMap - Workspace to repositories map
	 * @return full name
	 * @throws ServiceCallException - service call exception
	 */
	public static String getRepositoryUUIDFullName(String fullName,
			Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap)
			throws ServiceCallException {
		// The limit of 2 splits only at the first slash. "ws/a/b" gives ["ws", "a/b"], while "ws"
		// alone gives one part and fails right away.
		String[] parts = fullName.split("/", 2);
		if (parts.length < 2) {
			throw new ServiceCallException(
					"Could not resolve UUIDs of Bitbucket cloud repository or workspace: " + fullName);
		}

		LOGGER.debug("Resolving UUIDs for " + fullName + ". Using " + parts[0] + " for workspace and " + parts[1]
				+ " for repository. Lookup in " + workspaceToRepositoriesMap);
		// Each workspace key is compared by slug or UUID. The first match in HashMap iteration
		// order wins, and an unmatched workspace falls through to the exception.
		for (BitbucketCloudWorkspace workspace : workspaceToRepositoriesMap.keySet()) {
			if (workspace.getSlug().equals(parts[0]) || workspace.getUuid().equals(parts[0])) {
				return workspace.getUuid() + "/"
						+ getRepositoryUUIDfromSlug(workspaceToRepositoriesMap.get(workspace), parts[1]);
			}
		}
		throw new ServiceCallException(
				"Could not resolve UUIDs of Bitbucket cloud repository or workspace: " + fullName);
	}

	/** Searches the UUID of the repository */
	private static String getRepositoryUUIDfromSlug(List<BitbucketCloudRepository> repositories,
			String repositorySlug) throws ServiceCallException {
		for (BitbucketCloudRepository repository : repositories) {
			// The UUID is compared first, and the slug is checked for null before equals. Example:
			// for input "repo", a repository with slug "repo" and UUID R returns R.
			if (repository.getUuid().equals(repositorySlug)
					|| (repository.getSlug() != null && repository.getSlug().equals(repositorySlug))) {
				return repository.getUuid();
			}
		}
		throw new ServiceCallException(
				"Could not resolve UUID of Bitbucket cloud repository: " + repositorySlug);
	}

	/** Creates a map from workspaces to their associated repositories. */
	public static Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> getWorkspaceToRepositoriesMap(
			List<BitbucketCloudRepository> repositories) {
		Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap = new HashMap<>();
		// Repositories are grouped under repo.getWorkspace() as the HashMap key, so grouping
		// depends on how BitbucketCloudWorkspace defines equals and hashCode.
		repositories.forEach(repo -> workspaceToRepositoriesMap.computeIfAbsent(repo.getWorkspace(),
				key -> new ArrayList<>()).add(repo));
		LOGGER.debug("Map of workspaces to repositories: " + workspaceToRepositoriesMap);
		return workspaceToRepositoriesMap;
	}

	public static List<BitbucketCloudRepository> getAllRepositories(SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceCallException {
		try {
			BitbucketCloudInstallationIndex installationIndex = globalStorageSystem
					.openGlobalIndex(BitbucketCloudInstallationIndex.class);
			List<BitbucketInstallation> installations = installationIndex.getAllInstallations();

			List<BitbucketCloudRepository> result = new ArrayList<>();
			// One client is built per installation and queried with its installation username. If
			// any installation fails, the whole listing aborts.
			for (BitbucketInstallation installation : installations) {
				BitbucketCloudClient client = new BitbucketCloudClient(installation,
						globalStorageSystem.openGlobalIndex(AccessTokenIndex.class));
				List<BitbucketCloudRepository> repositoriesInWorkspace = client
						.getRepositoriesInWorkspace(installation.getInstallationUsername());
				LOGGER.debug("Repositories for workspace '" + installation.getInstallationUsername() + "': "
						+ repositoriesInWorkspace);
				result.addAll(repositoriesInWorkspace);
			}
			return result;

		} catch (StorageException | JsonSerializationException e) {
			// Storage and JSON errors are rethrown as ServiceCallException, so callers handle a
			// single failure type.
			throw new ServiceCallException(e);
		}
	}

	public static BitbucketInstallation findInstallationForOrganizationOrUser(String organizationOrUser,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, ProjectConfigurationException {
		BitbucketCloudInstallationIndex installationIndex = globalStorageSystem
				.openGlobalIndex(BitbucketCloudInstallationIndex.class);
		Optional<BitbucketInstallation> appInstallation = installationIndex
				.getBitbucketInstallationForTeamOrUsername(organizationOrUser);
		// An empty Optional turns into a configuration error that suggests installing the app.
		if (appInstallation.isPresent()) {
			return appInstallation.get();
		}

		throw new ProjectConfigurationException("No installation found for organization or user " + organizationOrUser
				+ ". Maybe you need to install the Bitbucket App first.");
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return BitbucketCloudContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketCloudChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The cast goes through Class<?>, so the compiler does not check that the class extends
		// AnalysisStepBase.
		return (Class<? extends AnalysisStepBase>) (Class<?>) BitbucketCloudMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getPullRequestAnnotationTriggerClass() {
		return BitbucketCloudPullRequestAnnotationTrigger.class;
	}

}
